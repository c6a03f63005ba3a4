/*
 * Runs one level of a maze chase on a grid of 24-pixel cells: the player walks between cell
 * centres collecting coins, bonus items and news-cycle specials while enemies wander the same
 * corridors. All game state lives in static fields shared by the game thread and the paint
 * callback. run is the thread body: it steps play while gameState is 14, then falls through a
 * level-complete loop (17), a game-over loop (16) and a pause loop (15), each ending when
 * gameState changes or running is cleared. Every pass ends in refreshScreen, which sleeps 50 ms
 * and waits for paint, and paint both draws the scene and recounts items to decide the win.
 * handleKey stores a remapped key in pendingKey for run to read, and startLevel builds the random
 * item layout and reads the tile and item grids for levelIndex.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.PrintStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
   /**
    * Vertical adjustment for horizontal lanes: turning onto a horizontal path sets playerY to
    * row*24 + 8 + pixelOffset, which is row*24 + 5; a turn out of downward motion uses twice the
    * offset, giving row*24 + 2.
    */
   private static int pixelOffset = -3;
   /**
    * Set on the first pass of the level-complete or game-over loop so the levelIndex increment and
    * the logo flag happen only once per exit; run reads it but does not clear it.
    */
   static boolean levelAdvanced;
   /**
    * Step counter for the level-3 background, advanced one step per paint from 0 to 6 and then
    * held; it sets toggleA at step 2 and flips it at step 5.
    */
   private static int titleStep;
   /**
    * Tile codes from the low byte of each cell of the level data, indexed [row][col]. The isOpen
    * helpers read a cell's own code and the isClear helpers a neighbour's; codes 20 and 22 are in
    * all four closed lists, so such a cell is shut on every side.
    */
   private static short[][] tileMap;
   /**
    * Item codes: 10 coin, 11 bonus on a specialSlot cell, 12 special item. Collected cells become
    * -1, -3 and -2 so each scores once. paint and run read itemMap[col][row] against
    * tileMap[row][col].
    */
   private static short[][] itemMap;
   /**
    * Strip of 24-pixel tile pictures: paint passes the tile code as drawTile's frame, so code n
    * shows the n-th 24-pixel column of this image.
    */
   private static Image tillSprite;
   private static Image breakingNewsImage;
   private static Image newsDotsImage;
   /**
    * The four bonus-item sprites, each a strip of four frames; paint chooses one by which
    * specialSlot matches the cell and the frame by pickupFrame, and loadImages picks the picture
    * files from a per-level table.
    */
   private static Image[] evidenceImages = new Image[4];
   private static Image enemyImage;
   private static Image enemyDeadImage;
   private static Image enemyDownImage;
   private static Image enemyLeftImage;
   private static Image enemyRightImage;
   private static Image enemyStandImage;
   private static Image enemyUpImage;
   private static Image playerImage;
   private static Image playerDeadImage;
   private static Image playerDownImage;
   private static Image playerLeftImage;
   private static Image playerRightImage;
   private static Image playerStandImage;
   private static Image playerUpImage;
   /**
    * Index, after sortEnemies, of the last enemy standing higher on screen than the player; paint
    * draws the player right after this enemy, so enemies lower on screen overlap it.
    */
   private static int nearestEnemyIndex;
   /**
    * Grid width used by isClearEast and paint's loops; 9 until startLevel replaces it with the
    * length of the data's first row.
    */
   private static int mapColumns = 9;
   /**
    * Grid height used by isClearSouth and paint's loops; startLevel replaces the 9 with the data's
    * row count.
    */
   private static int mapRows = 9;
   /**
    * Cell of the enemy most recently processed in run, compared with the player's cell for
    * catches. If reading an enemy's tile throws, the previous enemy's cell stays here.
    */
   private static int lastEnemyRow;
   private static int lastEnemyCol;
   /**
    * Number of leading enemy slots in play: 2, 3, 3, 4 and 1 for levels 0 to 4 and 3 for level 5,
    * set by startLevel and resetLevelState.
    */
   private static int enemyCount = 0;
   /**
    * Movement state per enemy: 0 left, 1 right, 2 up, 3 down (each moving 5 pixels per tick), 4
    * standing and 5 the dead animation. playerState uses the same codes.
    */
   private static int[] enemyStates = new int[]{0, 1, 3, 2, 1, 0};
   /**
    * Enemies use enemyX horizontally and enemyY vertically, as the player does. Index i of
    * enemyStates, enemyX, enemyY and enemyFrames describes one enemy, and only the first
    * enemyCount entries take part.
    */
   private static int[] enemyX = new int[]{200, 50, 20, 150, 40, 40};
   /**
    * With enemyX, the start pixels place enemy 0 at column 8 row 0 (200/24, 12/24), enemy 1 at
    * column 2 row 2, enemy 2 at column 0 row 3 and enemy 3 at column 6 row 0; resetLevelState
    * restores these values.
    */
   private static int[] enemyY = new int[]{12, 50, 75, 12, 125, 125};
   /**
    * Frame count of the enemy currently handled, rewritten per enemy by its state: 4 walking, 1
    * standing, 2 dead. paint divides a sprite's width by it only after checking it is above 0.
    */
   private static int animFrames = 4;
   /**
    * Per-enemy tick counter for walking animation. It runs 0..9, since (animFrames - 1) * 3 = 9,
    * and paint shows frame counter / 3, so frames 0, 1 and 2 last three ticks each and frame 3 one
    * tick.
    */
   private static int[] enemyFrames = new int[5];
   /**
    * Tile code under each enemy, refreshed every tick and used to pick a new direction when the
    * way ahead is shut.
    */
   private static int[] enemyTiles = new int[5];
   /**
    * Starts at 1 here; startLevel sets 4 (standing in the popup) or 3 (walking down).
    */
   private static int playerState = 1;
   /**
    * The player's pixel position: paint draws the player at x = 12 + playerX and with its bottom
    * at 61 + playerY. The start value 108 = 4*24 + 12 is the centre of column 4.
    */
   private static int playerX = 12;
   private static int playerY = 12;
   /**
    * Frames in the current player strip: 4 while walking or dying, 1 standing. paint divides the
    * strip width by it; the win check sets it to 0, which paint's row-0 draw tests before
    * dividing.
    */
   private static int playerFrameCount = 4;
   /**
    * Frame of the player strip to draw; advanced every fourth tick while walking and every other
    * tick while dying.
    */
   private static int frameIndex;
   /**
    * Player cell recorded during the player step. The next tick's enemy pass compares it with each
    * enemy's cell, so catches are judged against the player's cell from the previous tick.
    */
   private static int playerTileRow;
   private static int playerTileCol;
   /**
    * Free-running counter; walking frames advance when its low two bits are 0, which is once every
    * four ticks.
    */
   private static int animTick;
   /**
    * Coin sprite frame in 0..2, bounced by run.
    */
   private static int coinFrame;
   /**
    * Bonus sprite frame in 0..3, bounced by run; paint draws this frame of the four-frame evidence
    * strip.
    */
   private static int pickupFrame;
   /**
    * Current level 0..5; the level-complete loop raises it, and 6 after the last level leads to
    * the congratulations screen.
    */
   public static int levelIndex = 0;
   /**
    * 0 while the popup is shown, before play or after a win; 1 during play. Movement, timers and
    * the news cycle run only at 1.
    */
   private static int inLevel;
   public static boolean levelComplete;
   public static boolean playerCaught;
   public static boolean timeUp;
   /**
    * Coins still on the board. paint zeroes and recounts it every frame and run decrements it on
    * pickup; the win check in paint uses paint's count.
    */
   private static int coinsLeft;
   /**
    * Bonus items still on the board, kept the same way as coinsLeft.
    */
   private static int bonusLeft;
   private static int bonusCount;
   /**
    * Special-item cells for the news cycle. specialRows holds position / 9, the first itemMap
    * index, which run compares with the player's column; specialCols holds position % 9, compared
    * with the row. startLevel fills up to 10 entries.
    */
   private static int[] specialRows = new int[10];
   private static int[] specialCols = new int[10];
   /**
    * One background picture per level, loaded by loadImages and drawn at y 4 over levelBackground.
    */
   private static Image[] backgroundImages;
   /**
    * Three pictures shown in the popup when textMode is 0: index level % 2 after a win, index 2
    * before levels above 1.
    */
   private static Image[] cityImages;
   /**
    * Loaded once in drawBackground and kept across releaseImages; drawn at the left edge and
    * mirrored at the right edge.
    */
   private static Image levelBackground = null;
   /**
    * Flips every fifth step of blinkCounter while a news cycle runs and is held at 0 otherwise.
    */
   private static int blinkState = 0;
   /**
    * Catches so far, capped at 3. startLevel opens on the popup only when it is 0; the retry path
    * in the game-over loop and the last-level reset set it back to 0.
    */
   static int strikes;
   /**
    * X position of the news headline: it starts at screenWidth and moves left one pixel per play
    * tick.
    */
   private static int headlineX = 0;
   /**
    * Points this level; paint ends the level when it reaches 40, and clearing the board forces it
    * to 40.
    */
   private static int score = 0;
   /**
    * News cycles started this level; the headline scrolls only while it is at most 8.
    */
   private static int newsCount;
   /**
    * Fixed at 240 by 320 in the constructor; clip resets and full-screen fills use these.
    */
   private static int screenWidth;
   private static int screenHeight;
   private PrintStream logStream = System.out;
   private static MazeRaceApp app;
   /**
    * Gate for run's play, level-complete and game-over loops; pause() and the phase exits clear
    * it. The pause loop does not test it.
    */
   public static boolean running;
   /**
    * Phase selector for run and paint: 14 play, 15 pause menu, 16 game over, 17 level complete.
    * -99 is set when quitting from the pause menu, and every movement step checks for it.
    */
   public static int gameState;
   private static Random random;
   /**
    * Set by any key press during play and cleared on death and at level start; walking steps need
    * it, so the player stays still until a key is pressed.
    */
   private boolean moved = false;
   /**
    * Last key after remapKey, waiting for run. 99 marks no key; run writes 99 to consume a press,
    * at each phase change and when a requested turn is blocked.
    */
   private static int pendingKey;
   private static int itemCount = 0;
   private static int fixedCount = 0;
   /**
    * 0 while coinFrame rises, 1 while it falls.
    */
   private static int coinAnimDir;
   /**
    * 0 while pickupFrame rises, 1 while it falls.
    */
   private static int flashDir;
   /**
    * Set to 100 on entering any level after the first; paint shows the Level complete text only
    * while it is above 0, the level is won and timeUp is set.
    */
   private static byte levelBannerTimer = 0;
   /**
    * State for the level-0 win animation in drawBackground: introPhase picks the step, introX and
    * introY move, introSway and introFrame change while it runs and introTimer counts the final
    * wait.
    */
   private static int introTimer;
   private static int introPhase;
   private static int introX;
   private static int introY;
   private static int introSway;
   private static int introFrame;
   private static Image hudImage;
   private static Image popup1Image;
   private static Image popup2Image;
   private static Image popup3Image;
   /**
    * Counts for run's scoring rules: coins collected, specials collected (only the first three
    * score) and bonus items collected (only the first four score).
    */
   private static int coinsCollected;
   private static int specialsCollected;
   private static int bonusCollected;
   /**
    * Ticks of the dying animation, cycling 0..201; the death frame advances on its even non-zero
    * values.
    */
   private int tickCounter = 0;
   /**
    * Bit set of random values already drawn, shared by startLevel (value v sets bit v - 1) and
    * pickUniqueSlot (slot s sets bit s). Java uses only the low five bits of an int shift
    * distance, so values 1, 33 and 65 share bit 0, and drawing one holds back the others until the
    * mask is reset.
    */
   private static int usedMask;
   /**
    * Counts paints 0..5 on levels 2 and 5; each time it wraps to 0, introFrame steps.
    */
   private static int bgFrame;
   private static int bgSubFrame;
   /**
    * Draws since the last mask reset; startLevel resets at 32 and pickUniqueSlot at 9.
    */
   private static int randomDrawCount;
   /**
    * Cell numbers for this level's items, number n meaning itemMap[n / 9][n % 9]. Draws give 1..80
    * and the unfilled last entry stays 0.
    */
   private int[] layoutPositions;
   /**
    * The four bonus cells as numbers in layoutPositions form; 0 means not yet chosen, which no
    * draw produces since draws start at 1.
    */
   private static int specialSlot0 = 0;
   private static int specialSlot1 = 0;
   private static int specialSlot2 = 0;
   private static int specialSlot3 = 0;
   /**
    * Steps of the current news cycle, counted on the same two-second basis as the level timer; at
    * 10 the cycle ends as a hit.
    */
   private static int bombTimer;
   /**
    * Ticks waited with no news cycle; more than 20 starts a new one.
    */
   private static int idleTicks;
   /**
    * Flipped every tick while a news cycle runs.
    */
   private static int blinkToggle;
   /**
    * News cycles that ran out this level; 6 on levels 2 and 3, or 5 on level 4, count as a catch.
    */
   private static int hitCount;
   private static long checkTime;
   /**
    * Start of the current news step; bombTimer rises once more than one whole second has passed
    * since it.
    */
   private static long newsStepStart;
   /**
    * 0 waiting for a news cycle, 1 while one runs.
    */
   private static byte newsPhase;
   /**
    * True while a news cycle runs: the special item can then be collected, the headline scrolls
    * and blinkState flashes.
    */
   private static boolean newsShown;
   /**
    * Index into specialRows and specialCols of the special item that answers the current news
    * cycle, chosen by pickUniqueSlot in 0..8.
    */
   private static int newsSlot;
   private static int toggleA;
   private static int toggleB;
   private static int toggleC;
   private static int pendingSpawns = 0;
   /**
    * Cell numbers that get no item, one row per level 0..5. startLevel marks a drawn value found
    * here as 999 and draws again without storing it.
    */
   private static int[][] excludedPositions = new int[][]{{10, 16, 37, 40, 43, 64, 70}, {13, 28, 34, 39, 41, 46, 52, 67}, {23, 58}, {4, 10, 16, 38, 41, 55, 70, 76}, {29, 61}, {23, 58}};
   private long lastTick;
   private long currentTick;
   /**
    * Time counter shown on the HUD; starts at 40, falls about every two seconds of play and at 0
    * ends the level as time up.
    */
   private static int timeLeft = 0;
   private static int blinkCounter;
   /**
    * Play-tick counter cycling 0..20; the timer consults it only for levelIndex 6 and above.
    */
   private int tickPhase;
   /**
    * Column of headlines to show, 0..4 or 5..9 depending on GameCanvas.textMode.
    */
   private static int headlineIndex;
   /**
    * Ticker texts. Rows are picked as levelIndex - 2, with level 5 also using row 2. Indices 0..4
    * are used when GameCanvas.textMode is 0, and 5..9 otherwise.
    */
   private static String[][] headlines = new String[][]{{"Heavy rains disrupt Rail and Air services.", "City prepares to face the highest tide", "Rain-related diseases claim 9 more lives.", "Heavy rains washes out ODI.", "Water logging in low lying areas", "Fisherman arrested for using wife as shark bait!", "Film shooting stalled due to heavy rains, heavy losses.", "Bollywood superstar gets cold in the rain", "Barish in Bollywood!", "Puppy's day out in rain!"}, {"Ruling Party's Manifesto  Out of the box thinking to rejuvenate the rural economy.", "Indian Elections, the Largest Event in the World.", "Furor over creation of new state.", "Schedule change for general election 2010.", "Rail minister set to present sixth rail budget.", "Indian politicians hair style inspires Bollywood stars.", "Local Minister gets wild card entry into Reality show.", "Bollywood stars do their bit to rouse voters.", "Politicians will walk the ramp!", "Political six packs and vision 2020."}, {"Animated Live Cricket match to be held online.", "Senior sportsman held for match fixing charges.", "Superstars battle it out with cricketers on cricket pitch for charity.", "Cricket Tri Series on Indian Grounds.", "Former Test Empire dies.", "Cricketers compete with bollywood for endorsements.", "Indian cricketer to Star in the upcoming Bollywood movie!", "Bollywood actress reunites with ace cricketer.", "Star actress performs at cricket rating awards.", "Film Industry  From Football to Cricket."}};

   /**
    * Seeds random, stores the owning app and fixes the screen size before startLevel, which sets
    * headlineX from screenWidth; then loads sprites for the current levelIndex and waits one 50 ms
    * frame.
    */
   public GameScene(MazeRaceApp owner) {
      random = new Random();
      app = owner;
      screenWidth = 240;
      screenHeight = 320;
      this.startLevel();
      this.loadImages();
      sleepFrame();
   }

   /**
    * Acts only during play: it switches to the pause menu on page 1, first item, and clears
    * running, which ends run's play loop so run passes on to its pause loop.
    */
   public final void pause() {
      if (gameState == 14) {
         running = false;
         gameState = 15;
         GameCanvas.menuLocked = false;
         GameCanvas.menuPage = 1;
         GameCanvas.subIndex = 0;
         GameCanvas.menuIndex = 0;
      }

   }

   /**
    * Body of the game thread. The four loops run in order: play (14), level complete (17), game
    * over (16) and pause (15); a later loop runs only if gameState holds its value when reached.
    * Once the pause loop ends, run returns, so resuming play from the menu needs a new call. Each
    * pass ends with refreshScreen, so one pass is one frame of at least 50 ms.
    */
   public final void run() {
      try {
         while(gameState == 14 && running) {
            // While timeUp is set, only input, the news cycle and repainting continue; enemies and
            // player stay put.
            if (!timeUp) {
               // Coin animation: the direction flips on the tick the frame reaches 2 or 0 without
               // moving it, so the sequence is 0,1,2,2,1,0,0,1 and so on.
               switch(coinAnimDir) {
               case 0:
                  if (coinFrame < 2) {
                     ++coinFrame;
                  } else {
                     coinAnimDir = 1;
                  }
                  break;
               case 1:
                  if (coinFrame > 0) {
                     --coinFrame;
                  } else {
                     coinAnimDir = 0;
                  }
               }

               // Same bounce for the bonus sprite over 0..3: 0,1,2,3,3,2,1,0,0 and so on.
               switch(flashDir) {
               case 0:
                  if (pickupFrame < 3) {
                     ++pickupFrame;
                  } else {
                     flashDir = 1;
                  }
                  break;
               case 1:
                  if (pickupFrame > 0) {
                     --pickupFrame;
                  } else {
                     flashDir = 0;
                  }
               }

               // Enemy pass: for each active enemy, check the catch, choose a direction at cell
               // centres, then step it. Each stage has its own catch, so an exception for one
               // enemy skips only that stage.
               for(int i = 0; i < enemyCount; ++i) {
                  try {
                     // Pixel to cell: an enemy at (50,50) is in row 2, column 2. Enemies travel
                     // along the cell centres col*24 + 12 and row*24 + 12.
                     int row = enemyY[i] / 24;
                     int col = enemyX[i] / 24;

                     try {
                        enemyTiles[i] = tileMap[row][col];
                        lastEnemyRow = enemyY[i] / 24;
                        lastEnemyCol = enemyX[i] / 24;
                     } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println(" error in Enemy_value_tile 33333  i  " + i);
                     }

                     // A catch means the same cell, not pixel overlap. playerCaught blocks further
                     // catches until it is cleared, and strikes stops rising at 3.
                     if (playerTileCol == lastEnemyCol && playerTileRow == lastEnemyRow && !playerCaught) {
                        playerState = 5;
                        frameIndex = 0;
                        playerCaught = true;
                        if (strikes < 3) {
                           ++strikes;
                        }
                     }

                     try {
                        // Direction choice. Each case acts only once the enemy has reached or
                        // passed the centre of its cell in the current direction, so turns happen
                        // at centres. A changed direction snaps the moving coordinate back to the
                        // centre, keeping enemies on the 24-pixel lines.
                        switch(enemyStates[i]) {
                        case 0:
                           // Moving left: col*24 + 12 > enemyX means the enemy is left of its cell
                           // centre. Example: enemyX 130 in column 5 (centre 132) qualifies; 135
                           // does not yet.
                           if (col * 24 + 12 > enemyX[i]) {
                              // Shut to the left: the tile code picks the turn. 0 always goes
                              // down, 2 and 16 up, 7..10 pick up or down at random while avoiding
                              // a closed neighbour, and 20 and 22 pick at random.
                              if (!isOpenLeft(row, col)) {
                                 switch(enemyTiles[i]) {
                                 case 0:
                                    enemyStates[i] = 3;
                                    break;
                                 case 2:
                                    enemyStates[i] = 2;
                                    break;
                                 case 7:
                                 case 8:
                                 case 9:
                                 case 10:
                                    // Half the time it prefers up but goes down if the cell above
                                    // is closed at its bottom; otherwise it prefers down unless
                                    // the cell below is closed at its top.
                                    if (randomInRange(2, 3) == 2) {
                                       enemyStates[i] = !isClearNorth(row, col) ? 3 : 2;
                                    } else {
                                       enemyStates[i] = !isClearSouth(row, col) ? 2 : 3;
                                    }
                                    break;
                                 case 16:
                                    enemyStates[i] = 2;
                                    break;
                                 case 20:
                                 case 22:
                                    enemyStates[i] = randomInRange(2, 3);
                                 }
                              } else {
                                 // Open to the left at a junction tile (11, 15, 17, 21): choice
                                 // 0..3. 1 and 0 are up and down preferences that avoid a closed
                                 // neighbour; 2 and 3 are stored directly as up and down, so the
                                 // enemy always turns vertically here.
                                 switch(enemyTiles[i]) {
                                 case 11:
                                 case 15:
                                 case 17:
                                 case 21:
                                    int choice = randomInRange(0, 3);
                                    if (choice == 1) {
                                       choice = !isClearNorth(row, col) ? 3 : 2;
                                       enemyStates[i] = choice;
                                    } else if (choice == 0) {
                                       choice = !isClearSouth(row, col) ? 2 : 3;
                                    }

                                    enemyStates[i] = choice;
                                 }
                              }

                              // Even where this tile is open, a west neighbour with code 1, 3, 6,
                              // 20 or 22 turns the enemy up or down. The col - 1 > 0 test limits
                              // this check to column 2 and beyond.
                              if (!isClearWest(row, col) && col - 1 > 0) {
                                 switch(tileMap[row][col - 1]) {
                                 case 1:
                                 case 3:
                                 case 6:
                                 case 20:
                                 case 22:
                                    if (randomInRange(2, 3) == 2) {
                                       enemyStates[i] = !isClearNorth(row, col) ? 3 : 2;
                                    } else {
                                       enemyStates[i] = !isClearSouth(row, col) ? 2 : 3;
                                    }
                                 }
                              }

                              // Any new direction snaps x to the cell centre so the vertical run
                              // starts on the column line.
                              if (enemyStates[i] != 0) {
                                 enemyX[i] = col * 24 + 12;
                              }
                           }
                           break;
                        case 1:
                           // Moving right mirrors the left case: it acts once enemyX is right of
                           // the centre col*24 + 12.
                           if (col * 24 + 12 < enemyX[i]) {
                              // Shut to the right: code 1 sends it down, 3 up, and 6, 20 and 22
                              // pick at random while avoiding a closed neighbour.
                              if (!isOpenRight(row, col)) {
                                 switch(enemyTiles[i]) {
                                 case 1:
                                    enemyStates[i] = 3;
                                    break;
                                 case 3:
                                    enemyStates[i] = 2;
                                    break;
                                 case 6:
                                 case 20:
                                 case 22:
                                    if (randomInRange(2, 3) == 2) {
                                       enemyStates[i] = !isClearNorth(row, col) ? 3 : 2;
                                    } else {
                                       enemyStates[i] = !isClearSouth(row, col) ? 2 : 3;
                                    }
                                 }
                              } else {
                                 // At junction tiles only choices 1 and 0 turn the enemy; 2 and 3
                                 // leave it moving right, so here it keeps going half the time.
                                 switch(enemyTiles[i]) {
                                 case 11:
                                 case 15:
                                 case 17:
                                 case 21:
                                    int choice = randomInRange(0, 3);
                                    if (choice == 1) {
                                       choice = !isClearNorth(row, col) ? 3 : 2;
                                       enemyStates[i] = choice;
                                    } else if (choice == 0) {
                                       choice = !isClearSouth(row, col) ? 2 : 3;
                                       enemyStates[i] = choice;
                                    }
                                 }
                              }

                              // A closed east neighbour forces an up or down turn; past the last
                              // column isClearEast reports open, so no turn is forced there.
                              if (!isClearEast(row, col)) {
                                 if (randomInRange(2, 3) == 2) {
                                    enemyStates[i] = !isClearNorth(row, col) ? 3 : 2;
                                 } else {
                                    enemyStates[i] = !isClearSouth(row, col) ? 2 : 3;
                                 }
                              }

                              if (enemyStates[i] != 1) {
                                 enemyX[i] = col * 24 + 12;
                              }
                           }
                           break;
                        case 2:
                           // Moving up acts once above the centre row*24 + 12. A closed top picks
                           // by tile code: 0 goes right, 1 left, and 5, 12..14, 20 and 22 pick at
                           // random, going left only if the west side is clear; a closed north
                           // neighbour then forces the same random pick.
                           if (row * 24 + 12 > enemyY[i]) {
                              if (!isOpenTop(row, col)) {
                                 switch(tileMap[row][col]) {
                                 case 0:
                                    enemyStates[i] = 1;
                                    break;
                                 case 1:
                                    enemyStates[i] = 0;
                                    break;
                                 case 5:
                                 case 12:
                                 case 13:
                                 case 14:
                                 case 20:
                                 case 22:
                                    if (randomInRange(0, 1) == 0) {
                                       enemyStates[i] = !isClearWest(row, col) ? 1 : 0;
                                    } else {
                                       enemyStates[i] = !isClearEast(row, col) ? 0 : 1;
                                    }
                                 }
                              }

                              if (!isClearNorth(row, col)) {
                                 if (randomInRange(0, 1) == 0) {
                                    enemyStates[i] = !isClearWest(row, col) ? 1 : 0;
                                 } else {
                                    enemyStates[i] = !isClearEast(row, col) ? 0 : 1;
                                 }
                              }

                              if (enemyStates[i] != 2) {
                                 enemyY[i] = row * 24 + 12;
                              }
                           }
                           break;
                        case 3:
                           // Moving down uses two thresholds. On a tile closed at its bottom it
                           // turns once enemyY passes row*24 + 2, early in the cell, and snaps
                           // there; tiles 2 and 16 send it right, 3 left, the rest pick at random.
                           // If the cell below is closed at its top, it turns after the centre
                           // row*24 + 12 and snaps to the centre.
                           if (!isOpenBottom(row, col) && row * 24 + 2 < enemyY[i]) {
                              switch(tileMap[row][col]) {
                              case 2:
                              case 16:
                                 enemyStates[i] = 1;
                                 break;
                              case 3:
                                 enemyStates[i] = 0;
                                 break;
                              case 4:
                              case 19:
                              case 20:
                              case 22:
                              case 23:
                              case 24:
                                 if (randomInRange(0, 1) == 0) {
                                    enemyStates[i] = !isClearWest(row, col) ? 1 : 0;
                                 } else {
                                    enemyStates[i] = !isClearEast(row, col) ? 0 : 1;
                                 }
                              }

                              if (enemyStates[i] != 3) {
                                 enemyY[i] = row * 24 + 2;
                              }
                           }

                           if (!isClearSouth(row, col) && row * 24 + 12 < enemyY[i]) {
                              if (randomInRange(0, 1) == 0) {
                                 enemyStates[i] = !isClearWest(row, col) ? 1 : 0;
                              } else {
                                 enemyStates[i] = !isClearEast(row, col) ? 0 : 1;
                              }

                              if (enemyStates[i] != 3) {
                                 enemyY[i] = row * 24 + 12;
                              }
                           }
                        }
                     } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println(" error in Enemy_value_tile  11111 i  " + i);
                     }

                     try {
                        // Stepping: walking states move 5 pixels and advance the frame counter
                        // only while play is live (not quitting, in level, nobody caught, level
                        // not won), so a caught player freezes every enemy.
                        switch(enemyStates[i]) {
                        case 0:
                           animFrames = 4;
                           if (gameState != -99 && inLevel == 1 && !playerCaught && !levelComplete) {
                              enemyX[i] -= 5;
                           }

                           if (gameState != -99 && inLevel == 1 && !playerCaught && !levelComplete) {
                              if (enemyFrames[i] < (animFrames - 1) * 3) {
                                 ++enemyFrames[i];
                              } else {
                                 enemyFrames[i] = 0;
                              }
                           }
                           break;
                        case 1:
                           animFrames = 4;
                           if (gameState != -99 && inLevel == 1 && !playerCaught && !levelComplete) {
                              enemyX[i] += 5;
                           }

                           if (gameState != -99 && inLevel == 1 && !playerCaught && !levelComplete) {
                              if (enemyFrames[i] < (animFrames - 1) * 3) {
                                 ++enemyFrames[i];
                              } else {
                                 enemyFrames[i] = 0;
                              }
                           }
                           break;
                        case 2:
                           animFrames = 4;
                           if (gameState != -99 && inLevel == 1 && !playerCaught && !levelComplete) {
                              enemyY[i] -= 5;
                           }

                           if (gameState != -99 && inLevel == 1 && !playerCaught && !levelComplete) {
                              if (enemyFrames[i] < (animFrames - 1) * 3) {
                                 ++enemyFrames[i];
                              } else {
                                 enemyFrames[i] = 0;
                              }
                           }
                           break;
                        case 3:
                           animFrames = 4;
                           if (gameState != -99 && inLevel == 1 && !playerCaught && !levelComplete) {
                              enemyY[i] += 5;
                           }

                           if (gameState != -99 && inLevel == 1 && !playerCaught && !levelComplete) {
                              if (enemyFrames[i] < (animFrames - 1) * 3) {
                                 ++enemyFrames[i];
                              } else {
                                 enemyFrames[i] = 0;
                              }
                           }
                           break;
                        case 4:
                           animFrames = 1;
                           break;
                        case 5:
                           animFrames = 2;
                           if (gameState != -99 && inLevel == 1 && !playerCaught && !levelComplete) {
                              // The dead state counts frames 0,1,2 and wraps to 0, with animFrames
                              // 2.
                              if (enemyFrames[i] < animFrames) {
                                 ++enemyFrames[i];
                              } else {
                                 enemyFrames[i] = 0;
                              }
                           }
                        }
                     } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println(" error in Enemy_value_tile  333333 i  " + i);
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                     System.out.println(" error in Enemy_value_tile   i  " + i);
                  }
               }

               try {
                  // The player's cell; every tile helper below is called as (row, col).
                  int row = playerY / 24;
                  int col = playerX / 24;
                  playerTileRow = playerY / 24;
                  playerTileCol = playerX / 24;
                  // Coin pickup. Scoring example for level 0: coins 1..24 give a point on every
                  // even count, 12 points in all, and each later coin gives 4. Level 2 matches
                  // level 0, levels 1 and 3 use 30 and 5, level 4 gives a point every third coin
                  // past 28, and level 5 one point per coin past 24.
                  if (itemMap[col][row] == 10 && itemMap[col][row] != -1) {
                     itemMap[col][row] = -1;
                     --coinsLeft;
                     ++coinsCollected;
                     switch(levelIndex) {
                     case 0:
                        if (coinsCollected <= 24) {
                           if (coinsCollected % 2 == 0) {
                              ++score;
                           }
                        } else {
                           score += 4;
                        }
                        break;
                     case 1:
                        if (coinsCollected <= 30) {
                           if (coinsCollected % 2 == 0) {
                              ++score;
                           }
                        } else {
                           score += 5;
                        }
                        break;
                     case 2:
                        if (coinsCollected <= 24) {
                           if (coinsCollected % 2 == 0) {
                              ++score;
                           }
                        } else {
                           score += 4;
                        }
                        break;
                     case 3:
                        if (coinsCollected <= 30) {
                           if (coinsCollected % 2 == 0) {
                              ++score;
                           }
                        } else {
                           score += 5;
                        }
                        break;
                     case 4:
                        if (coinsCollected <= 28) {
                           if (coinsCollected % 2 == 0) {
                              ++score;
                           }
                        } else if (coinsCollected % 3 == 0) {
                           ++score;
                        }
                        break;
                     case 5:
                        if (coinsCollected > 24) {
                           ++score;
                        } else if (coinsCollected % 2 == 0) {
                           ++score;
                        }
                     }
                  } else if (itemMap[col][row] != -2 && specialRows[newsSlot] == col && specialCols[newsSlot] == row && itemMap[col][row] == 12 && newsShown) {
                     // Counts only while a news cycle runs and only on the cell chosen for it
                     // (specialRows and specialCols at newsSlot). Taking it ends the cycle
                     // without a hit. Only the first three score.
                     --bonusCount;
                     ++specialsCollected;
                     itemMap[col][row] = -2;
                     bombTimer = 0;
                     newsPhase = 0;
                     newsShown = false;
                     headlineX = screenWidth;
                     if (specialsCollected < 4) {
                        score += 3;
                     }
                  } else if (itemMap[col][row] != -3 && (specialSlot0 == col * 9 + row || specialSlot1 == col * 9 + row || specialSlot2 == col * 9 + row || specialSlot3 == col * 9 + row)) {
                     itemMap[col][row] = -3;
                     --bonusLeft;
                     ++bonusCollected;
                     switch(levelIndex) {
                     case 0:
                     case 1:
                        if (bonusCollected < 5) {
                           score += 5;
                        }
                        break;
                     case 2:
                     case 3:
                     case 4:
                     case 5:
                        if (bonusCollected < 5) {
                           score += 3;
                        }
                     }
                  }

                  // Turn handling. A key for the current direction is consumed. A turn is accepted
                  // only at or past the cell centre in the direction of travel, so a key pressed
                  // early stays in pendingKey and fires when the centre is reached. A blocked turn
                  // consumes the key; an accepted one leaves it, and the next tick's
                  // same-direction check clears it.
                  switch(playerState) {
                  case 0:
                     if (isKeyPending(4) || isKeyPending(15)) {
                        pendingKey = 99;
                     }

                     // Moving left, turns are allowed once playerX is at or left of the centre
                     // col*24 + 12. Up and down need both this cell's side open and the
                     // neighbour's facing side clear; right needs only this cell open on the
                     // right.
                     if (col * 24 + 12 >= playerX) {
                        if (isKeyPending(5) || isKeyPending(17)) {
                           if (isOpenRight(row, col)) {
                              playerState = 1;
                              playerY = row * 24 + pixelOffset + 8;
                           } else {
                              pendingKey = 99;
                           }
                        }

                        if (isKeyPending(2) || isKeyPending(13)) {
                           if (isOpenTop(row, col) && isClearNorth(row, col)) {
                              playerState = 2;
                              playerX = col * 24 + 12;
                           } else {
                              pendingKey = 99;
                           }
                        }

                        if (isKeyPending(3) || isKeyPending(19)) {
                           if (isOpenBottom(row, col) && isClearSouth(row, col)) {
                              playerState = 3;
                              playerX = col * 24 + 12;
                           } else {
                              pendingKey = 99;
                           }
                        }
                     }
                     break;
                  case 1:
                     if (isKeyPending(5) || isKeyPending(17)) {
                        pendingKey = 99;
                     }

                     // Moving right mirrors this, at or right of the centre. Here the neighbour
                     // test for up and down is part of the key check, so a closed neighbour leaves
                     // the key pending instead of consuming it.
                     if (col * 24 + 12 <= playerX) {
                        if (isKeyPending(4) || isKeyPending(15)) {
                           if (isOpenLeft(row, col)) {
                              playerState = 0;
                              playerY = row * 24 + pixelOffset + 8;
                           } else {
                              pendingKey = 99;
                           }
                        }

                        if ((isKeyPending(2) || isKeyPending(13)) && isClearNorth(row, col)) {
                           if (isOpenTop(row, col)) {
                              playerState = 2;
                              playerX = col * 24 + 12;
                           } else {
                              pendingKey = 99;
                           }
                        }

                        if ((isKeyPending(3) || isKeyPending(19)) && isClearSouth(row, col)) {
                           if (isOpenBottom(row, col)) {
                              playerState = 3;
                              playerX = col * 24 + 12;
                           } else {
                              pendingKey = 99;
                           }
                        }
                     }
                     break;
                  case 2:
                     if (isKeyPending(2) || isKeyPending(13)) {
                        pendingKey = 99;
                     }

                     // Vertical turns use row*24 + 8 as the cell centre, not +12. Moving up, the
                     // turn is allowed at or above it.
                     if (row * 24 + 8 >= playerY) {
                        if (isKeyPending(4) || isKeyPending(15)) {
                           if (isOpenLeft(row, col) && isClearWest(row, col)) {
                              playerState = 0;
                              playerY = row * 24 + pixelOffset + 8;
                           } else {
                              pendingKey = 99;
                           }
                        }

                        if (isKeyPending(5) || isKeyPending(17)) {
                           if (isOpenRight(row, col) && isClearEast(row, col)) {
                              playerState = 1;
                              playerY = row * 24 + pixelOffset + 8;
                           } else {
                              pendingKey = 99;
                           }
                        }

                        if (isKeyPending(3) || isKeyPending(19)) {
                           if (isOpenBottom(row, col)) {
                              playerState = 3;
                              playerX = col * 24 + 12;
                           } else {
                              pendingKey = 99;
                           }
                        }
                     }
                     break;
                  case 3:
                     if (isKeyPending(3) || isKeyPending(19)) {
                        pendingKey = 99;
                     }

                     // Moving down, turns are allowed at or below row*24 + 8; a sideways turn here
                     // puts the lane at row*24 + 2, twice pixelOffset, rather than row*24 + 5.
                     if (row * 24 + 8 <= playerY) {
                        if (isKeyPending(4) || isKeyPending(15)) {
                           if (isOpenLeft(row, col) && isClearWest(row, col)) {
                              playerState = 0;
                              playerY = row * 24 + (pixelOffset << 1) + 8;
                           } else {
                              pendingKey = 99;
                           }
                        }

                        if (isKeyPending(5) || isKeyPending(17)) {
                           if (isOpenRight(row, col) && isClearEast(row, col)) {
                              playerState = 1;
                              playerY = row * 24 + (pixelOffset << 1) + 8;
                           } else {
                              pendingKey = 99;
                           }
                        }

                        if (isKeyPending(2) || isKeyPending(13)) {
                           if (isOpenTop(row, col)) {
                              playerState = 2;
                              playerX = col * 24 + 12;
                           } else {
                              pendingKey = 99;
                           }
                        }
                     }
                  }

                  // Movement: with an open path the player steps 5 pixels; with the way shut it
                  // steps only while short of the centre, so it stops at the first position at or
                  // past the centre. Example: moving left in column 5 (centre 132) from x 135, one
                  // step to 130 and then it stops.
                  playerImage = null;
                  switch(playerState) {
                  case 0:
                     playerFrameCount = 4;
                     if (isOpenLeft(row, col)) {
                        if (isClearWest(row, col)) {
                           if (this.moved && gameState != -99 && inLevel == 1 && !playerCaught && !levelComplete) {
                              playerX -= 5;
                           }
                        } else if (col * 24 + 12 < playerX && this.moved && gameState != -99 && inLevel == 1 && !playerCaught && !levelComplete) {
                           playerX -= 5;
                        }
                     } else if (col * 24 + 12 < playerX && this.moved && gameState != -99 && inLevel == 1 && !playerCaught && !levelComplete) {
                        playerX -= 5;
                     }

                     playerImage = playerLeftImage;
                     if ((animTick++ & 3) == 0 && gameState != -99 && inLevel == 1 && !playerCaught && !levelComplete) {
                        if (frameIndex < playerFrameCount - 1) {
                           ++frameIndex;
                        } else {
                           frameIndex = 0;
                        }
                     }

                     // Every horizontal tick pins y to row*24 + 5, including the tick of a turn.
                     playerY = row * 24 + pixelOffset + 8;
                     break;
                  case 1:
                     playerFrameCount = 4;
                     if (isOpenRight(row, col)) {
                        if (this.moved && isClearEast(row, col)) {
                           if (gameState != -99 && inLevel == 1 && !playerCaught && !levelComplete) {
                              playerX += 5;
                           }
                        } else if (col * 24 + 12 > playerX && this.moved && gameState != -99 && inLevel == 1 && !playerCaught && !levelComplete) {
                           playerX += 5;
                        }
                     } else if (col * 24 + 12 > playerX && this.moved && gameState != -99 && inLevel == 1 && !playerCaught && !levelComplete) {
                        playerX += 5;
                     }

                     playerImage = playerRightImage;
                     if ((animTick++ & 3) == 0 && this.moved && gameState != -99 && inLevel == 1 && !playerCaught && !levelComplete) {
                        if (frameIndex < playerFrameCount - 1) {
                           ++frameIndex;
                        } else {
                           frameIndex = 0;
                        }
                     }

                     playerY = row * 24 + pixelOffset + 8;
                     break;
                  case 2:
                     playerFrameCount = 4;
                     if (isOpenTop(row, col)) {
                        if (isClearNorth(row, col)) {
                           if (this.moved && gameState != -99 && inLevel == 1 && !playerCaught && !levelComplete) {
                              playerY -= 5;
                           }
                        } else if (row * 24 + 8 < playerY && this.moved && gameState != -99 && inLevel == 1 && !playerCaught && !levelComplete) {
                           playerY -= 5;
                        }
                     } else if (row * 24 + 8 < playerY && this.moved && gameState != -99 && inLevel == 1 && !playerCaught && !levelComplete) {
                        playerY -= 5;
                     }

                     playerImage = playerUpImage;
                     if ((animTick++ & 3) == 0 && this.moved && gameState != -99 && inLevel == 1 && !playerCaught && !levelComplete) {
                        if (frameIndex < playerFrameCount - 1) {
                           ++frameIndex;
                        } else {
                           frameIndex = 0;
                        }
                     }

                     // Every vertical tick pins x to the column centre.
                     playerX = col * 24 + 12;
                     break;
                  case 3:
                     playerFrameCount = 4;
                     if (isOpenBottom(row, col)) {
                        if (isClearSouth(row, col)) {
                           if (this.moved && gameState != -99 && inLevel == 1 && !playerCaught && !levelComplete) {
                              playerY += 5;
                           }
                        } else if (row * 24 + 8 > playerY) {
                           if (this.moved && gameState != -99 && inLevel == 1 && !playerCaught && !levelComplete) {
                              playerY += 5;
                           }

                           System.out.println(" ?????????? ");
                        }
                     } else if (row * 24 + 8 > playerY) {
                        if (this.moved && gameState != -99 && inLevel == 1 && !playerCaught && !levelComplete) {
                           playerY += 5;
                        }

                        System.out.println(" ######### ");
                     }

                     playerImage = playerDownImage;
                     if ((animTick++ & 3) == 0 && this.moved && gameState != -99 && inLevel == 1 && !playerCaught && !levelComplete) {
                        if (frameIndex < playerFrameCount - 1) {
                           ++frameIndex;
                        } else {
                           frameIndex = 0;
                        }
                     }

                     playerX = col * 24 + 12;
                     break;
                  case 4:
                     playerFrameCount = 1;
                     playerImage = playerStandImage;
                     break;
                  // Death: every other tick while inLevel is 1, frameIndex climbs from 0 to 4; on
                  // the next such tick the player is set walking down, enemies and positions
                  // reset, and since the catch already raised strikes to at least 1, the game-over
                  // phase starts with timeUp set.
                  case 5:
                     playerFrameCount = 4;
                     playerImage = playerDeadImage;
                     this.moved = false;
                     if (this.tickCounter > 200) {
                        this.tickCounter = 0;
                     } else {
                        ++this.tickCounter;
                     }

                     if (inLevel == 1 && this.tickCounter % 2 == 0 && this.tickCounter != 0) {
                        if (frameIndex < playerFrameCount) {
                           ++frameIndex;
                        } else if (frameIndex != 0) {
                           playerCaught = false;
                           frameIndex = 0;
                           playerState = 3;
                           resetLevelState();
                           if (strikes >= 1) {
                              timeUp = true;
                              gameState = 16;
                           }
                        }
                     }
                  }
               } catch (Exception e) {
                  e.printStackTrace();
                  System.out.println(" error in player_value_tile ");
               }

               // Sorted every tick so paint can draw top to bottom and place the player after
               // nearestEnemyIndex.
               sortEnemies();
               if (gameState != -99 && inLevel == 1 && !levelComplete && !playerCaught && !timeUp) {
                  if (playerState != 5) {
                     if (this.tickPhase < 20) {
                        ++this.tickPhase;
                     } else {
                        this.tickPhase = 0;
                     }

                     // (now - lastTick) / 1000 > 1 needs at least 2000 ms, so timeLeft drops about
                     // every two seconds: 1999 ms gives 1, 2000 ms gives 2. For levelIndex 0..5
                     // the first test always holds, so tickPhase plays no part there.
                     this.currentTick = System.currentTimeMillis();
                     if ((this.currentTick - this.lastTick) / 1000L > 1L) {
                        if (levelIndex < 6 || this.tickPhase % 3 == 0) {
                           --timeLeft;
                        }

                        this.lastTick = System.currentTimeMillis();
                     }

                     // Running out resets timeLeft to 40 for the next attempt and goes to the
                     // game-over phase.
                     if (timeLeft <= 0) {
                        timeLeft = 40;
                        timeUp = true;
                        gameState = 16;
                     }
                  }

                  // Scroll: x falls one pixel per tick until it reaches minus ten times the
                  // headline length, then restarts at the right edge. Example: a 40-character
                  // headline scrolls to x = -400 and jumps back to 240.
                  if (newsShown && levelIndex >= 2 && newsCount <= 8) {
                     if (headlineX > -10 * headlines[levelIndex - 2 - (levelIndex == 5 ? 1 : 0)][headlineIndex].length()) {
                        --headlineX;
                     } else {
                        headlineX = screenWidth;
                     }
                  }
               }
            }

            // Drops a pending 6 or 16 (the 5 key after remapping), which no play step reads.
            clearPendingKey();
            // News cycle, levels 2..5 only. Phase 0 waits 21 ticks without a cycle, then starts
            // one with a random headline and a special-item slot.
            if (gameState != -99 && inLevel == 1 && !playerCaught && (levelIndex == 2 || levelIndex == 3 || levelIndex == 4 || levelIndex == 5)) {
               switch(newsPhase) {
               case 0:
                  if (!newsShown) {
                     ++idleTicks;
                  }

                  // More than 20 waiting ticks, at least about a second at 50 ms per tick, start a
                  // cycle: a headline from the range chosen by textMode and a special-item slot
                  // 0..8.
                  if (idleTicks > 20) {
                     newsPhase = 1;
                     idleTicks = 0;
                     newsStepStart = System.currentTimeMillis();
                     newsShown = true;
                     ++newsCount;
                     if (GameCanvas.textMode == 0) {
                        headlineIndex = randomIntInclusive(0, 4);
                     } else {
                        headlineIndex = randomIntInclusive(5, 9);
                     }

                     newsSlot = this.pickUniqueSlot(0, 8);
                  }
                  break;
               case 1:
                  // Running cycle: bombTimer counts steps of more than one whole second, as the
                  // level timer does; ten of them, at least 20 seconds, end the cycle as a hit
                  // unless the player takes the special item first.
                  blinkToggle = blinkToggle > 0 ? 0 : 1;
                  checkTime = System.currentTimeMillis();
                  if ((checkTime - newsStepStart) / 1000L > 1L) {
                     ++bombTimer;
                     newsStepStart = System.currentTimeMillis();
                  }

                  if (bombTimer >= 10) {
                     bombTimer = 0;
                     newsPhase = 0;
                     newsShown = false;
                     headlineX = screenWidth;
                     ++hitCount;
                     // Enough hits count as a catch with the usual death sequence; level 5 has no
                     // hit limit here.
                     if (((levelIndex == 2 || levelIndex == 3) && hitCount >= 6 || levelIndex == 4 && hitCount >= 5) && !playerCaught) {
                        playerCaught = true;
                        playerState = 5;
                        frameIndex = 0;
                        if (strikes < 3) {
                           ++strikes;
                        }
                     }
                  }
               }
            }

            // Select on the popup starts play: the player faces down, enemies get their moving
            // states back (startLevel left them standing) and inLevel becomes 1. After a win on
            // levels above 0 it also moves to the level-complete phase; level 0 reaches that phase
            // through drawBackground.
            if (isKeyPending(7) && inLevel == 0) {
               GameCanvas.selection = 0;
               playerState = 3;
               enemyStates = new int[]{0, 1, 3, 2, 1, 0};
               inLevel = 1;
               if (levelComplete && levelIndex > 0) {
                  gameState = 17;
               }

               pendingKey = 99;
            }

            // The pause key during live play switches to the pause menu without clearing running,
            // so run leaves this loop and reaches its pause loop.
            if (isKeyPending(8) && !levelComplete && !timeUp) {
               gameState = 15;
               GameCanvas.menuLocked = false;
               GameCanvas.menuPage = 1;
               GameCanvas.subIndex = 0;
               GameCanvas.menuIndex = 0;
            }

            this.refreshScreen();
         }

         // Consumes any key left from play so it cannot act in the next phase.
         pendingKey = 99;

         // Level-complete phase. Each pass releases the sprites, and the first raises levelIndex
         // unless levelAdvanced is already set. Below 6 it leaves at once; after the last level it
         // waits for select while paint shows the congratulations screen.
         while(gameState == 17 && running) {
            try {
               releaseImages();
               if (levelIndex <= 6) {
                  if (!levelAdvanced) {
                     levelAdvanced = true;
                     app.logoEnabled = true;
                     ++levelIndex;
                  }

                  // Leaving hands control back to GameCanvas: it goes to GameCanvas state 16 when
                  // MazeRaceApp.level is above 0, the cached screen is dropped and running is
                  // cleared so the loop ends.
                  if ((isKeyPending(7) || levelIndex < 6) && !GameCanvas.screenBusy) {
                     GameCanvas.inGame = false;
                     GameCanvas.selection = 0;
                     MazeRaceApp.gameStarted = false;
                     levelComplete = false;
                     MazeRaceApp.stage = 0;
                     GameCanvas.selection = 0;
                     if (MazeRaceApp.level == 5) {
                        MazeRaceApp.stage = 4;
                     }

                     GameCanvas.selection = 0;
                     if (MazeRaceApp.level > 0) {
                        GameCanvas.savedState = 16;
                        GameCanvas.state = 16;
                     }

                     running = false;
                     GameCanvas.cachedScreen = null;
                     releaseImages();
                     // After the last level, counters return to level 0 and GameCanvas state 5.
                     if (MazeRaceApp.level == 6) {
                        strikes = 0;
                        playerCaught = false;
                        MazeRaceApp.loadingTimer = 50;
                        MazeRaceApp.level = 0;
                        levelIndex = 0;
                        levelBannerTimer = 0;
                        GameCanvas.unlockedLevels = 0;
                        GameCanvas.savedState = 5;
                        GameCanvas.state = 5;
                        MazeRaceApp.gameStarted = false;
                     }

                     running = false;
                     GameCanvas.showMenu = true;
                     pendingKey = 99;
                  }
               } else {
                  // levelIndex above 6: counters go back to level 0 and the win sound plays when
                  // sound is on.
                  levelIndex = 0;
                  levelBannerTimer = 0;
                  GameCanvas.unlockedLevels = 0;
                  GameCanvas.savedState = 5;
                  GameCanvas.state = 5;
                  if (GameCanvas.soundEnabled == 1) {
                     try {
                        MazeRaceApp.winSound.play(1);
                     } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("from play sndwhileplaying " + e);
                     }
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
               System.out.println(" error in cong  ");
            }

            this.refreshScreen();
         }

         pendingKey = 99;

         // Game-over phase, reached both when time runs out and after a caught player's death,
         // since both set timeUp. Select leaves to GameCanvas state 16; key 8 retries: strikes
         // clear, MazeRaceApp.level steps back one and GameCanvas returns to state 1.
         while(gameState == 16 && running) {
            // screenBusy holds the result of paint's last drawGameOver call, so input is ignored
            // while that call returned true.
            if (timeUp && isKeyPending(7) && !GameCanvas.screenBusy) {
               System.out.println("robin_level " + levelIndex);
               releaseImages();
               if (!levelAdvanced) {
                  levelAdvanced = true;
                  app.logoEnabled = true;
               }

               GameCanvas.inGame = false;
               GameCanvas.selection = 0;
               MazeRaceApp.gameStarted = false;
               levelComplete = false;
               MazeRaceApp.stage = 0;
               GameCanvas.selection = 0;
               if (MazeRaceApp.level == 5) {
                  MazeRaceApp.stage = 4;
               }

               GameCanvas.selection = 0;
               GameCanvas.savedState = 16;
               GameCanvas.state = 16;
               running = false;
               System.out.println("" + GameCanvas.state + " pg kwl " + running + " kl " + levelIndex);
               GameCanvas.cachedScreen = null;
               releaseImages();
               running = false;
               GameCanvas.showMenu = true;
               pendingKey = 99;
            }

            if (timeUp && isKeyPending(8) && !GameCanvas.screenBusy) {
               GameCanvas.selection = 0;
               timeUp = false;
               strikes = 0;
               playerCaught = false;
               app.logoEnabled = true;
               MazeRaceApp.stage = 0;
               --MazeRaceApp.level;
               MazeRaceApp.resetLevelState();
               GameCanvas.cachedLevel = null;
               GameCanvas.selection = 0;
               GameCanvas.selection = 0;
               GameCanvas.savedState = 1;
               GameCanvas.state = 1;
               running = false;
               MazeRaceApp.gameStarted = false;
               GameCanvas.inGame = false;
               running = false;
               pendingKey = 99;
            }

            this.refreshScreen();
         }

         pendingKey = 99;

         // Pause phase: runs until handleKey changes gameState, only dropping stray keys and
         // repainting.
         while(gameState == 15) {
            clearPendingKey();
            this.refreshScreen();
         }

         pendingKey = 99;
      } catch (Exception e) {
         // Any uncaught exception ends run after logging the phase.
         this.logStream.println("exception in run !!! game_state : " + gameState + ", exc : " + e);
      }
   }

   /**
    * Draws the frame for gameState. Besides drawing, the play case recounts coins and bonuses and
    * decides the win, and the game-over and congratulations cases store their drawer's result in
    * GameCanvas.screenBusy for run to wait on.
    */
   public static void paint(Graphics graphics) {
      try {
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         // Music is stopped on every frame outside play.
         if (gameState != 14) {
            MusicPlayer.stopMusic();
         }

         switch(gameState) {
         case 14:
            try {
               graphics.setColor(0);
               graphics.fillRect(0, 0, screenWidth, screenHeight);
               // Both counts are rebuilt while the grid is drawn below; the win check at the end
               // of this case uses them.
               coinsLeft = 0;
               bonusLeft = 0;
               if (!timeUp) {
                  try {
                     graphics.setColor(16711680);
                     drawBackground(graphics);
                     graphics.setColor(0);
                     int evidenceShift = 0;

                     // Column-major pass over the grid: cell (col,row) is drawn at x 12 + col*24,
                     // y 52 + row*24. Coins and bonuses on tiles 20 and 22 are neither drawn nor
                     // counted.
                     for(int col = 0; col < mapColumns; ++col) {
                        for(int row = 0; row < mapRows; ++row) {
                           try {
                              if (tillSprite != null) {
                                 drawTile(graphics, tillSprite, 24, 24, 12 + col * 24, 52 + row * 24, tileMap[row][col]);
                              }

                              if (newsDotsImage != null && itemMap[col][row] == 10 && tileMap[row][col] != 20 && tileMap[row][col] != 22) {
                                 ++coinsLeft;
                                 // Coin frames are a fifth of the sheet width; coinFrame picks
                                 // frame 0..2.
                                 drawTile(graphics, newsDotsImage, newsDotsImage.getWidth() / 5, newsDotsImage.getHeight(), 12 + col * 24 + 6, 49 + row * 24 + 8, coinFrame);
                              } else if (itemMap[col][row] == 11 && tileMap[row][col] != 20 && tileMap[row][col] != 22) {
                                 ++bonusLeft;
                                 // Which of the four bonus pictures: the slot whose cell number
                                 // equals col*9 + row, defaulting to slot 0.
                                 int slot = 0;
                                 if (col * 9 + row == specialSlot0) {
                                    slot = 0;
                                 } else if (col * 9 + row == specialSlot1) {
                                    slot = 1;
                                 } else if (col * 9 + row == specialSlot2) {
                                    slot = 2;
                                 } else if (col * 9 + row == specialSlot3) {
                                    slot = 3;
                                 }

                                 // A bonus in the bottom row is raised 5 pixels; the shift then
                                 // stays 5 for every bonus drawn later in this frame.
                                 if (row == 8) {
                                    evidenceShift = 5;
                                 }

                                 if (evidenceImages[slot] != null) {
                                    switch(slot) {
                                    case 0:
                                       // Clip to one quarter-width frame and slide the strip left
                                       // by pickupFrame quarters, as drawTile does.
                                       graphics.setClip(12 + col * 24, 42 + row * 24 + 8 - evidenceShift, evidenceImages[0].getWidth() / 4, evidenceImages[0].getHeight());
                                       graphics.drawImage(evidenceImages[0], 12 + col * 24 - pickupFrame * evidenceImages[0].getWidth() / 4, 42 + row * 24 + 8 - evidenceShift, 0);
                                       graphics.setClip(0, 0, screenWidth, screenHeight);
                                       break;
                                    case 1:
                                       graphics.setClip(12 + col * 24, 42 + row * 24 + 8 - evidenceShift, evidenceImages[1].getWidth() / 4, evidenceImages[1].getHeight());
                                       graphics.drawImage(evidenceImages[1], 12 + col * 24 - pickupFrame * evidenceImages[1].getWidth() / 4, 42 + row * 24 + 8 - evidenceShift, 0);
                                       graphics.setClip(0, 0, screenWidth, screenHeight);
                                       break;
                                    case 2:
                                       graphics.setClip(12 + col * 24, 42 + row * 24 + 8 - evidenceShift, evidenceImages[2].getWidth() / 4, evidenceImages[2].getHeight());
                                       graphics.drawImage(evidenceImages[2], 12 + col * 24 - pickupFrame * evidenceImages[2].getWidth() / 4, 42 + row * 24 + 8 - evidenceShift, 0);
                                       graphics.setClip(0, 0, screenWidth, screenHeight);
                                       break;
                                    case 3:
                                       graphics.setClip(12 + col * 24, 42 + row * 24 + 8 - evidenceShift, evidenceImages[3].getWidth() / 4, evidenceImages[3].getHeight());
                                       graphics.drawImage(evidenceImages[3], 12 + col * 24 - pickupFrame * evidenceImages[3].getWidth() / 4, 42 + row * 24 + 8 - evidenceShift, 0);
                                       graphics.setClip(0, 0, screenWidth, screenHeight);
                                    }
                                 }
                              }
                           } catch (Exception e) {
                              e.printStackTrace();
                              System.out.println(" error in robin_code 22222222222222");
                           }
                        }
                     }

                     // In row 0 the player is drawn before the enemies; in other rows it is drawn
                     // inside the enemy loop right after nearestEnemyIndex, so depth follows
                     // screen y.
                     try {
                        if (playerState == 4) {
                           playerFrameCount = 1;
                           frameIndex = 0;
                        }

                        if (playerTileRow == 0 && playerImage != null && playerFrameCount != 0) {
                           drawTile(graphics, playerImage, playerImage.getWidth() / playerFrameCount, playerImage.getHeight(), 12 + playerX - playerImage.getWidth() / playerFrameCount / 2, 51 + playerY - playerImage.getHeight() + 10, frameIndex);
                        }
                     } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println(" error in robin_code 000000 rrrrr");
                     }

                     // Enemies in sorted order; enemyImage and animFrames are set per enemy here
                     // and end up holding the last enemy's values, which sortEnemies then reads.
                     for(int i = 0; i < enemyCount; ++i) {
                        switch(enemyStates[i]) {
                        case 0:
                           enemyImage = enemyLeftImage;
                           animFrames = 4;
                           break;
                        case 1:
                           enemyImage = enemyRightImage;
                           animFrames = 4;
                           break;
                        case 2:
                           enemyImage = enemyUpImage;
                           animFrames = 4;
                           break;
                        case 3:
                           enemyImage = enemyDownImage;
                           animFrames = 4;
                           break;
                        case 4:
                           enemyImage = enemyStandImage;
                           animFrames = 1;
                           break;
                        case 5:
                           enemyImage = enemyDeadImage;
                           animFrames = 2;
                        }

                        try {
                           // While the player or this enemy is standing, both standing sprites are
                           // drawn; the player's standing sprite is drawn again for each enemy, 12
                           // pixels higher than the walking sprites.
                           if (playerState != 4 && enemyStates[i] != 4) {
                              if (animFrames > 0) {
                                 if (playerTileRow > 0) {
                                    if (playerState == 4) {
                                       if (enemyImage != null) {
                                          System.out.println("Casey on 1816");
                                          drawTile(graphics, enemyImage, enemyImage.getWidth() / animFrames, enemyImage.getHeight(), 12 + enemyX[i] - enemyImage.getWidth() / animFrames / 2, 51 + enemyY[i] - enemyImage.getHeight() + 10, 0);
                                       }
                                    } else if (enemyImage != null) {
                                       drawTile(graphics, enemyImage, enemyImage.getWidth() / animFrames, enemyImage.getHeight(), 12 + enemyX[i] - enemyImage.getWidth() / animFrames / 2, 51 + enemyY[i] - enemyImage.getHeight() + 10, enemyFrames[i] / 3);
                                    }

                                    // the player is drawn after the enemy it stands behind
                                    if (i == nearestEnemyIndex) {
                                       int playerShift;
                                       // A bottom-row player is raised 5 pixels, matching the
                                       // bonus shift.
                                       if (playerTileRow == 8) {
                                          playerShift = 5;
                                       } else {
                                          playerShift = 0;
                                       }

                                       if (playerImage != null) {
                                          drawTile(graphics, playerImage, playerImage.getWidth() / playerFrameCount, playerImage.getHeight(), 12 + playerX - playerImage.getWidth() / playerFrameCount / 2, 51 - playerShift + playerY - playerImage.getHeight() + 10, frameIndex);
                                       }
                                    }
                                 } else if (enemyImage != null) {
                                    drawTile(graphics, enemyImage, enemyImage.getWidth() / animFrames, enemyImage.getHeight(), 12 + enemyX[i] - enemyImage.getWidth() / animFrames / 2, 51 + enemyY[i] - enemyImage.getHeight() + 10, enemyFrames[i] / 3);
                                 }
                              }
                           } else {
                              if (playerStandImage != null && (!levelComplete || playerTileRow != 0)) {
                                 System.out.println("Casey on 1909");
                                 drawTile(graphics, playerStandImage, playerStandImage.getWidth(), playerStandImage.getHeight(), 12 + playerX - playerStandImage.getWidth() / 2, 39 + playerY - playerStandImage.getHeight() + 10, frameIndex);
                              }

                              if (enemyStandImage != null) {
                                 drawTile(graphics, enemyStandImage, enemyStandImage.getWidth(), enemyStandImage.getHeight(), 12 + enemyX[i] - enemyStandImage.getWidth() / 2, 51 + enemyY[i] - enemyStandImage.getHeight() + 10, enemyFrames[i] / 3);
                              }
                           }
                        } catch (Exception e) {
                           e.printStackTrace();
                           System.out.println(" error in robin_code 000000aaaaaaenemy_img_no   " + animFrames + " player_row " + playerTileRow);
                        }
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                     System.out.println(" error in robin_code 000000");
                  }
               } else if (levelComplete && levelBannerTimer > 0) {
                  graphics.setColor(16711680);
                  graphics.drawString("Level complete", (screenWidth - "Level complete".length() * 10) / 2, screenHeight / 2, 0);
               }

               // The three popup images are loaded on first need and kept; releaseImages does not
               // drop them.
               if (inLevel == 0) {
                  try {
                     if (popup1Image == null) {
                        popup1Image = Image.createImage("/pop_up1.png");
                     }

                     if (popup2Image == null) {
                        popup2Image = Image.createImage("/pop_up2.png");
                     }

                     if (popup3Image == null) {
                        popup3Image = Image.createImage("/pop_up3.png");
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                     System.out.println(" erro in here  ");
                  }

                  // popupStep counts frames painted with the popup: 1-2 show popup1, 3-4 popup2,
                  // 5-6 popup3. After that it stays at 6 and the message is added.
                  ++GameCanvas.popupStep;
                  if (GameCanvas.popupStep > 0 && GameCanvas.popupStep <= 2) {
                     graphics.drawImage(popup1Image, 13, 148, Graphics.TOP | Graphics.LEFT);
                  } else if (GameCanvas.popupStep > 2 && GameCanvas.popupStep <= 4) {
                     graphics.drawImage(popup2Image, 13, 132, Graphics.TOP | Graphics.LEFT);
                  } else if (GameCanvas.popupStep > 4 && GameCanvas.popupStep <= 6) {
                     graphics.drawImage(popup3Image, 13, 117, Graphics.TOP | Graphics.LEFT);
                  } else if (GameCanvas.popupStep > 6) {
                     GameCanvas.popupStep = 6;
                     graphics.drawImage(popup3Image, 13, 117, Graphics.TOP | Graphics.LEFT);
                     // After a win, textMode 0 shows city picture level % 2 and other modes a
                     // per-level text; before play, textMode 0 shows city picture 2 on levels
                     // above 1 and text 12 otherwise.
                     if (levelComplete) {
                        if (GameCanvas.textMode == 0) {
                           graphics.drawImage(cityImages[MazeRaceApp.level % 2], 120, 139, Graphics.TOP | Graphics.HCENTER);
                        } else {
                           switch(MazeRaceApp.level) {
                           case 1:
                              GameCanvas.drawText(graphics, GameCanvas.getText(55), GameCanvas.fontWidth, GameCanvas.fontHeight, GameCanvas.fontImage, 0, 17, 0, GameCanvas.fontSpacing);
                              break;
                           case 2:
                              GameCanvas.drawText(graphics, GameCanvas.getText(59), GameCanvas.fontWidth, GameCanvas.fontHeight, GameCanvas.fontImage, 0, 17, 0, GameCanvas.fontSpacing);
                              break;
                           case 3:
                              GameCanvas.drawText(graphics, GameCanvas.getText(63), GameCanvas.fontWidth, GameCanvas.fontHeight, GameCanvas.fontImage, 0, 17, 0, GameCanvas.fontSpacing);
                              break;
                           case 4:
                              GameCanvas.drawText(graphics, GameCanvas.getText(67), GameCanvas.fontWidth, GameCanvas.fontHeight, GameCanvas.fontImage, 0, 17, 0, GameCanvas.fontSpacing);
                              break;
                           case 5:
                              GameCanvas.drawText(graphics, GameCanvas.getText(71), GameCanvas.fontWidth, GameCanvas.fontHeight, GameCanvas.fontImage, 0, 17, 0, GameCanvas.fontSpacing);
                              break;
                           case 6:
                              GameCanvas.drawText(graphics, GameCanvas.getText(29), GameCanvas.fontWidth, GameCanvas.fontHeight, GameCanvas.fontImage, 0, 17, 0, GameCanvas.fontSpacing);
                           }
                        }
                     } else if (GameCanvas.textMode == 0) {
                        if (MazeRaceApp.level > 1) {
                           graphics.drawImage(cityImages[2], 120, 139, Graphics.TOP | Graphics.HCENTER);
                        } else {
                           GameCanvas.drawText(graphics, GameCanvas.getText(12), GameCanvas.fontWidth, GameCanvas.fontHeight, GameCanvas.fontImage, 0, 17, 0, GameCanvas.fontSpacing);
                        }
                     } else {
                        switch(MazeRaceApp.level) {
                        case 1:
                           GameCanvas.drawText(graphics, GameCanvas.getText(54), GameCanvas.fontWidth, GameCanvas.fontHeight, GameCanvas.fontImage, 0, 17, 0, GameCanvas.fontSpacing);
                           break;
                        case 2:
                           GameCanvas.drawText(graphics, GameCanvas.getText(58), GameCanvas.fontWidth, GameCanvas.fontHeight, GameCanvas.fontImage, 0, 17, 0, GameCanvas.fontSpacing);
                           break;
                        case 3:
                           GameCanvas.drawText(graphics, GameCanvas.getText(62), GameCanvas.fontWidth, GameCanvas.fontHeight, GameCanvas.fontImage, 0, 17, 0, GameCanvas.fontSpacing);
                           break;
                        case 4:
                           GameCanvas.drawText(graphics, GameCanvas.getText(66), GameCanvas.fontWidth, GameCanvas.fontHeight, GameCanvas.fontImage, 0, 17, 0, GameCanvas.fontSpacing);
                           break;
                        case 5:
                           GameCanvas.drawText(graphics, GameCanvas.getText(70), GameCanvas.fontWidth, GameCanvas.fontHeight, GameCanvas.fontImage, 0, 17, 0, GameCanvas.fontSpacing);
                           break;
                        case 6:
                           GameCanvas.drawText(graphics, GameCanvas.getText(70), GameCanvas.fontWidth, GameCanvas.fontHeight, GameCanvas.fontImage, 0, 17, 0, GameCanvas.fontSpacing);
                        }
                     }
                  }

                  GameCanvas.drawSoftKeys(graphics);
               }
            } catch (Exception e) {
               e.printStackTrace();
               System.out.println(" error in robin_code ");
            }

            // Win check, done in paint so it sees the counts just rebuilt: an empty board forces
            // score to 40 on every level, and 40 points by any route ends the level, returning to
            // the popup with the player standing.
            if (gameState != -99 && inLevel == 1 && !levelComplete && !playerCaught && !timeUp) {
               if (coinsLeft == 0 && bonusLeft == 0 && (levelIndex == 0 || levelIndex == 1)) {
                  score = 40;
               } else if (coinsLeft == 0 && bonusLeft == 0) {
                  score = 40;
               }

               if (score >= 40 && !levelComplete) {
                  levelComplete = true;
                  inLevel = 0;
                  // A frame count of 0 stops paint's row-0 player draw, which tests it before
                  // dividing.
                  playerFrameCount = 0;
                  playerState = 4;
               }
            }
            break;
         case 15:
            try {
               GameCanvas.preparePauseMenu();
               GameCanvas.drawPauseMenu(graphics);
            } catch (Exception e) {
               e.printStackTrace();
               System.out.println("eror in pause_screen ");
            }
            break;
         case 16:
            try {
               // drawGameOver's result gates the game-over loop's input in run.
               GameCanvas.screenBusy = GameCanvas.drawGameOver(graphics);
               System.out.println("loose");
               // Keeps MazeRaceApp.level equal to this level while the game-over screen
               // shows.
               MazeRaceApp.level = levelIndex;
            } catch (Exception e) {
               e.printStackTrace();
               System.out.println(" error in robin_code game over ");
            }
            break;
         case 17:
            try {
               // run has already raised levelIndex, so this shows the congratulations screen after
               // completing level 4 or 5; its result gates the final select.
               if (levelIndex > 4) {
                  GameCanvas.screenBusy = GameCanvas.drawCongratulations(graphics);
                  return;
               }

               // Other level completions fill the screen with red.
               graphics.setColor(208, 0, 1);
               graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            } catch (Exception e) {
               e.printStackTrace();
               System.out.println(" error in robin paint  ");
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("eror in mpaint ");
      }

   }

   // Maps raw key codes to the game's action codes.
   private static void remapKey() {
      // Pairs share an action: Canvas.KEY_NUM2 becomes 13 and -1 becomes 2, both treated as up.
      // Likewise KEY_NUM4/-3 go left, KEY_NUM6/-4 right, KEY_NUM8/-2 down. -5 and -6 both become
      // 7 (select) and -7 becomes 8. No output value is also an input, so a second remap changes
      // nothing, which handleKeyRelease relies on.
      if (pendingKey == -1) {
         pendingKey = 2;
      } else if (pendingKey == -2) {
         pendingKey = 3;
      } else if (pendingKey == -3) {
         pendingKey = 4;
      } else if (pendingKey == -4) {
         pendingKey = 5;
      } else if (pendingKey == -5) {
         pendingKey = 7;
      } else if (pendingKey == -6) {
         pendingKey = 7;
      } else if (pendingKey == -7) {
         pendingKey = 8;
      } else if (pendingKey == Canvas.KEY_NUM2) {
         pendingKey = 13;
      } else if (pendingKey == Canvas.KEY_NUM4) {
         pendingKey = 15;
      } else if (pendingKey == Canvas.KEY_NUM6) {
         pendingKey = 17;
      } else if (pendingKey == Canvas.KEY_NUM8) {
         pendingKey = 19;
      } else if (pendingKey == Canvas.KEY_NUM5) {
         pendingKey = 16;
      } else if (pendingKey == Canvas.KEY_STAR) {
         pendingKey = 10;
      }

   }

   /**
    * Key press entry. Outside play it moves GameCanvas.selection, during play it sets moved, and
    * in the pause menu it handles select and navigation. The key is always stored for run to read.
    */
   protected final void handleKey(int keyCode) {
      // Stored before the pause menu below can end its phase, so that run drops it with the phase.
      pendingKey = keyCode;
      // Remapped at once, so run sees action codes; the checks below still test the raw keyCode.
      remapKey();
      // Outside play (popup or level complete) the raw up and down keys move GameCanvas.selection.
      if (inLevel == 0 || gameState == 17) {
         if (keyCode == -2 || keyCode == Canvas.KEY_NUM8) {
            ++GameCanvas.selection;
         }

         if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
            --GameCanvas.selection;
         }
      }

      if (inLevel == 1) {
         this.moved = true;
      }

      // Pause menu: select (-5 or -6) acts on menuIndex. 0 resumes play and music with play(1,
      // -1), which ends run's pause loop; 1 toggles soundEnabled between 0 and 1; 2 quits to
      // GameCanvas state 1 with level 0 and gameState -99.
      if (gameState == 15) {
         if (keyCode == -6 || keyCode == -5) {
            switch(GameCanvas.menuIndex) {
            case 0:
               GameCanvas.menuIndex = 0;
               gameState = 14;
               running = true;
               GameCanvas.musicPlayer.play(1, -1);
               break;
            case 1:
               if (GameCanvas.soundEnabled == 1) {
                  GameCanvas.soundEnabled = 0;
               } else {
                  GameCanvas.soundEnabled = 1;
               }
               break;
            case 2:
               levelIndex = 0;
               MazeRaceApp.level = 0;
               MazeRaceApp.gameStarted = false;
               gameState = -99;
               app.logoEnabled = true;
               GameCanvas.inGame = false;
               MazeRaceApp.stage = 0;
               if (MazeRaceApp.level == 5) {
                  MazeRaceApp.stage = 4;
               }

               GameCanvas.state = 1;
               GameCanvas.subIndex = 0;
               GameCanvas.menuIndex = 0;
               GameCanvas.menuPage = 0;
               running = false;
            }
         }

         switch(keyCode) {
         case -2:
         case Canvas.KEY_NUM8:
            if (!GameCanvas.menuLocked) {
               if (GameCanvas.subIndex == 0) {
                  // Top-level items wrap at both ends. Sub-items run from 1 up to the entry's
                  // length, capped by unlockedLevels except on item 3.
                  if (GameCanvas.menuIndex < GameCanvas.menuItems[GameCanvas.menuPage].length - 1) {
                     ++GameCanvas.menuIndex;
                  } else {
                     GameCanvas.menuIndex = 0;
                  }
               } else if (GameCanvas.subIndex < GameCanvas.menuItems[GameCanvas.menuPage][GameCanvas.menuIndex].length - 1 && GameCanvas.subIndex < GameCanvas.unlockedLevels) {
                  ++GameCanvas.subIndex;
               } else if (GameCanvas.subIndex < GameCanvas.menuItems[GameCanvas.menuPage][GameCanvas.menuIndex].length - 1 && GameCanvas.menuIndex == 3) {
                  ++GameCanvas.subIndex;
               } else {
                  GameCanvas.subIndex = 1;
               }
            }
            break;
         case -1:
         case Canvas.KEY_NUM2:
            if (!GameCanvas.menuLocked) {
               // Up on the top level wraps from the first item to the last. On a sub-item it steps
               // down to 1, then wraps to the last entry for item 2, to unlockedLevels when more
               // than one level is unlocked, or otherwise stays at 1.
               if (GameCanvas.subIndex == 0) {
                  if (GameCanvas.menuIndex > 0) {
                     --GameCanvas.menuIndex;
                  } else {
                     GameCanvas.menuIndex = (byte)(GameCanvas.menuItems[GameCanvas.menuPage].length - 1);
                  }
               } else if (GameCanvas.subIndex > 1) {
                  --GameCanvas.subIndex;
               } else if (GameCanvas.menuIndex == 2) {
                  GameCanvas.subIndex = (byte)(GameCanvas.menuItems[GameCanvas.menuPage][GameCanvas.menuIndex].length - 1);
               } else if (GameCanvas.unlockedLevels > 1) {
                  GameCanvas.subIndex = GameCanvas.unlockedLevels;
               }
            }
         }

         // Repaints at once so the menu change shows without waiting for run's next pass.
         this.refreshScreen();
      }
   }

   /**
    * During play a released key stays pending, so a turn pressed before a cell centre still fires
    * when the player gets there; in other phases the release cancels it.
    */
   protected static void handleKeyRelease(int keyCode) {
      if (gameState != 14) {
         pendingKey = 99;
      }

      remapKey();
   }

   private static boolean isKeyPending(int key) {
      return key == pendingKey;
   }

   /**
    * One frame: sleep 50 ms, request a repaint and wait in serviceRepaints until paint has run, so
    * run and paint alternate and one pass of run takes at least 50 ms.
    */
   private void refreshScreen() {
      try {
         System.out.println("come in update ");
         sleepFrame();
         MazeRaceApp.canvas.repaint();
         MazeRaceApp.canvas.serviceRepaints();
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println(" error in  updateScreen");
      }

   }

   private static void sleepFrame() {
      try {
         System.out.println("come in sleeping_robin_thread ");
         Thread.sleep(50L);
      } catch (Exception e) {
         System.out.println("Error in threadController()");
         e.printStackTrace();
      }

   }

   /**
    * Prepares levelIndex's level: resets counters and timers, puts the player at (108,200), column
    * 4 row 8, sets enemy counts, draws a random item layout and reads the tile and item grids.
    * With strikes at 0 the level opens on the popup with everyone standing; otherwise play starts
    * at once walking down.
    */
   public final void startLevel() {
      introX = 0;
      introPhase = 0;
      introTimer = 0;
      introPhase = 0;
      introX = 0;
      introY = 0;
      introSway = 0;
      levelBannerTimer = 0;
      coinAnimDir = 0;
      toggleC = 0;
      toggleB = 0;
      toggleA = 0;
      bgFrame = 0;
      this.moved = false;
      // Levels after the first start with the banner timer at 100.
      if (levelIndex > 0) {
         levelBannerTimer = 100;
      }

      mapColumns = 9;
      mapRows = 9;
      this.lastTick = System.currentTimeMillis();
      this.currentTick = System.currentTimeMillis();
      if (strikes <= 0) {
         inLevel = 0;
         playerState = 4;
      } else {
         inLevel = 1;
         playerState = 3;
      }

      switch(levelIndex) {
      case 0:
         playerX = 108;
         System.out.println("case 1");
         enemyCount = 2;
         break;
      case 1:
         playerX = 108;
         enemyCount = 3;
         break;
      case 2:
      case 5:
         playerX = 108;
         enemyCount = 3;
         break;
      case 3:
         playerX = 108;
         enemyCount = 4;
         break;
      case 4:
         playerX = 108;
         enemyCount = 1;
      }

      playerFrameCount = 4;
      frameIndex = 0;
      playerTileRow = 0;
      playerTileCol = 0;
      playerY = 200;
      bombTimer = 0;
      idleTicks = 0;
      newsPhase = 0;
      newsShown = false;
      headlineX = screenWidth;
      newsSlot = 0;
      hitCount = 0;
      score = 0;
      newsCount = 0;
      animTick = 0;
      coinFrame = 1;
      coinsLeft = 26;
      bonusLeft = 4;
      bonusCount = 0;
      timeLeft = 40;
      bonusCollected = 0;
      specialsCollected = 0;
      coinsCollected = 0;
      headlineX = screenWidth;
      resetLevelState();
      if (strikes <= 0) {
         enemyStates = new int[]{4, 4, 4, 4, 4, 4};
      }

      playerCaught = false;
      this.layoutPositions = null;
      // Items this level: 30 on level 0 up to 55 on level 5. The loop fills all entries but the
      // last, which keeps its initial 0.
      int positionCount = 30 + 5 * levelIndex;
      specialSlot3 = 0;
      specialSlot2 = 0;
      specialSlot1 = 0;
      specialSlot0 = 0;
      this.layoutPositions = new int[positionCount];
      int filled = 0;

      while(filled < positionCount - 1) {
         int value;
         // draw a cell number not drawn since the last mask reset
         do {
            // Resets once 32 values have been drawn, the number of bits in usedMask;
            // randomDrawCount >= 80 can only hold when >= 32 already does.
            if (randomDrawCount >= 32 || randomDrawCount >= 80) {
               resetUsedMask();
            }

            value = randomIntInclusive(1, 80);
         } while((usedMask & 1 << value - 1) != 0);

         // The bit is taken even for an excluded value, so that value is not drawn again before
         // the next reset.
         usedMask |= 1 << value - 1;
         ++randomDrawCount;
         int position = value;

         // cells excluded for this level are marked with 999 and drawn again
         for(int e = 0; e < excludedPositions[levelIndex].length; ++e) {
            if (excludedPositions[levelIndex][e] == value) {
               position = 999;
               break;
            }
         }

         this.layoutPositions[filled] = position;
         // Quadrant assignment for the four bonus slots. Columns 0..4 of rows 0..4 give slot 0,
         // the rest of columns 0..4 slot 2, columns 5..8 of rows 0..4 slot 1, and everything else
         // slot 3. Each slot keeps the first value landing in it; an excluded 999 takes none.
         // Example: 23 is row 2, column 5, so it fills slot 1 if that is still 0.
         if (this.layoutPositions[filled] % 9 >= 0 && this.layoutPositions[filled] % 9 <= 4) {
            if (this.layoutPositions[filled] / 9 < 5 && specialSlot0 == 0) {
               specialSlot0 = this.layoutPositions[filled];
            } else if (specialSlot2 == 0 && this.layoutPositions[filled] != 999) {
               specialSlot2 = this.layoutPositions[filled];
            }
         } else if (this.layoutPositions[filled] / 9 < 5 && specialSlot1 == 0) {
            specialSlot1 = this.layoutPositions[filled];
         } else if (specialSlot3 == 0) {
            specialSlot3 = this.layoutPositions[filled];
         }

         // Only stored values advance filled; a 999 is overwritten by the next draw.
         if (this.layoutPositions[filled] != 999) {
            ++filled;
         }
      }

      int level = levelIndex;

      try {
         // Data layout: a short row count, then for each row a short column count and that many
         // shorts, one per cell.
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/jordan/Gdata" + level));
         short rowCount = stream.readShort();
         tileMap = new short[rowCount][];
         itemMap = new short[rowCount][];

         for(int row = 0; row < rowCount; ++row) {
            try {
               short columnCount = stream.readShort();
               tileMap[row] = new short[columnCount];
               itemMap[row] = new short[columnCount];

               for(int col = 0; col < columnCount; ++col) {
                  // low byte is the tile, high byte the item
                  short cell = stream.readShort();
                  tileMap[row][col] = (short)(0xff & cell);
                  itemMap[row][col] = (short)(0xff & cell >> 8);
               }
            } catch (Exception e) {
               System.out.println("Error readDataFile game data 00000" + e);
            }
         }

         // Placement. Each non-bonus position gets a coin (10) on levels 0 and 1; on levels 2..5
         // the last 10 entries get special items (12) instead, recorded in order in specialRows
         // and specialCols. Bonus positions get 11. Example, level 2: 40 entries, indices 0..29
         // coins and 30..39 specials, less any bonus cells among them.
         int specialIndex = 0;

         for(int i = 0; i < this.layoutPositions.length; ++i) {
            try {
               if (specialSlot0 != this.layoutPositions[i] && specialSlot1 != this.layoutPositions[i] && specialSlot2 != this.layoutPositions[i] && specialSlot3 != this.layoutPositions[i]) {
                  if (i < this.layoutPositions.length - 10 && (level == 2 || level == 3 || level == 4 || level == 5) || i < this.layoutPositions.length && level == 0 || level == 1) {
                     try {
                        itemMap[this.layoutPositions[i] / 9][this.layoutPositions[i] % 9] = 10;
                        ++itemCount;
                     } catch (Exception e) {
                        System.out.println("Error in object_Arrayi   " + i + "randam value " + this.layoutPositions[i] + " ROW   " + this.layoutPositions[i] / 9 + "  coloum  " + this.layoutPositions[i] % 9 + e);
                     }
                  } else if (level == 2 || level == 3 || level == 4 || level == 5) {
                     itemMap[this.layoutPositions[i] / 9][this.layoutPositions[i] % 9] = 12;
                     specialRows[specialIndex] = this.layoutPositions[i] / 9;
                     specialCols[specialIndex] = this.layoutPositions[i] % 9;
                     ++specialIndex;
                  }
               } else {
                  itemMap[this.layoutPositions[i] / 9][this.layoutPositions[i] % 9] = 11;
                  ++fixedCount;
               }
            } catch (Exception e) {
               System.out.println("Error readDataFile game data 111111" + e);
            }
         }

         // Grid size follows the data from here on; the 9 set above holds only until this point or
         // if the read fails.
         mapRows = tileMap.length;
         mapColumns = tileMap[0].length;
         stream.close();
         System.gc();
      } catch (Exception e) {
         System.out.println("Error readDataFile game data " + e);
      }

   }

   /**
    * Draws image mirrored left to right (DirectGraphics.FLIP_HORIZONTAL) at x and y 0; the
    * y, frame and flip arguments are not used. The clip limits it to one image width and is then
    * reset to the full screen.
    */
   private static void flipSpriteHorizontal(Graphics graphics, Image image, int width, int height, int x, int y, int frame, boolean flip) {
      graphics.setClip(x, 0, width, height + 2);
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      directGraphics.drawImage(image, x, 0, 0, DirectGraphics.FLIP_HORIZONTAL);
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Draws one frame of a horizontal strip whose frames are width pixels wide: the clip shows one
    * frame and the image is shifted left by frame*width. Example: frame 2, width 24, x 36 places
    * the image at x -12, so its pixels 48..71 appear. The walking-down player strip is drawn 6
    * pixels higher.
    */
   private static void drawTile(Graphics graphics, Image image, int width, int height, int x, int y, int frame) {
      if (image == playerDownImage) {
         graphics.setClip(x, y - 6, width, height);
         graphics.drawImage(image, x - frame * width, y - 6, 0);
         graphics.setClip(0, 0, screenWidth, screenHeight);
      } else {
         graphics.setClip(x, y, width, height);
         graphics.drawImage(image, x - frame * width, y, 0);
         graphics.setClip(0, 0, screenWidth, screenHeight);
      }
   }

   /**
    * Exchange sort by enemyY ascending, moving x, state and frame counter with y so each index
    * still describes one enemy; enemyTiles is rebuilt next tick. Then finds the last enemy whose
    * sprite top is above the player's, using enemyImage as paint last left it; if none qualifies,
    * nearestEnemyIndex keeps its old value.
    */
   private static void sortEnemies() {
      for(int i = 0; i < enemyCount; ++i) {
         for(int j = i + 1; j < enemyCount; ++j) {
            if (enemyY[i] > enemyY[j]) {
               int swap = enemyY[i];
               enemyY[i] = enemyY[j];
               enemyY[j] = swap;
               swap = enemyX[i];
               enemyX[i] = enemyX[j];
               enemyX[j] = swap;
               swap = enemyStates[i];
               enemyStates[i] = enemyStates[j];
               enemyStates[j] = swap;
               swap = enemyFrames[i];
               enemyFrames[i] = enemyFrames[j];
               enemyFrames[j] = swap;
            }
         }
      }

      if (playerImage != null && enemyImage != null) {
         for(int i = 0; i < enemyCount; ++i) {
            if (44 + playerY - playerImage.getHeight() + 10 > 44 + enemyY[i] - enemyImage.getHeight() + 10) {
               nearestEnemyIndex = i;
            }
         }
      }
   }

   /**
    * Draws the level backdrop, runs a few per-level animations, then the news blink and the HUD
    * with the time. On level 0 it also drives the win animation that moves gameState to 17, and
    * select while the level is won goes there at once.
    */
   private static void drawBackground(Graphics graphics) {
      try {
         if (levelBackground == null) {
            levelBackground = Image.createImage("/jordan/bg_image/level_bg.png");
         }

         try {
            switch(levelIndex) {
            case 0:
               if (levelComplete && isKeyPending(7) && !GameCanvas.screenBusy) {
                  introTimer = 0;
                  introPhase = 0;
                  introX = 0;
                  introY = 0;
                  introSway = 0;
                  levelBannerTimer = 100;
                  gameState = 17;
               }

               try {
                  if (levelBackground != null) {
                     graphics.drawImage(levelBackground, 0, 0, 0);
                     flipSpriteHorizontal(graphics, levelBackground, levelBackground.getWidth(), levelBackground.getHeight(), screenWidth - levelBackground.getWidth(), 0, 0, true);
                     graphics.drawImage(backgroundImages[0], 0, 4, 0);
                  }
               } catch (Exception e) {
                  e.printStackTrace();
                  System.out.println(" drawFontString_new morgan canvas bbbbbbbb bbbbbbbbbbbb");
               }

               try {
                  switch(introPhase) {
                  case 0:
                     // Phase 0 moves only while in play with the banner timer at 0 and the level
                     // won; introX climbs in 5-pixel steps to 250, is set to screenWidth + 20
                     // (260), and phase 1 begins.
                     if (inLevel == 1 && levelBannerTimer == 0 && levelComplete) {
                        if (introX < screenWidth) {
                           introX += 5;
                        } else if (introX < screenWidth + 10) {
                           introX += 5;
                        } else {
                           introX = screenWidth + 20;
                           introPhase = 1;
                        }
                     }
                     break;
                  case 1:
                     // Phase 1: introY rises 6 per call to 60 while introFrame cycles 0..3, introX
                     // falls 10 per call until at most 76, and the phase ends when both are done.
                     // From 260, introX reaches 70 after 19 calls.
                     if (introY < 60) {
                        introY += 6;
                        if (introFrame < 3) {
                           ++introFrame;
                        } else {
                           introFrame = 0;
                        }
                     } else if (introX > 76) {
                        introSway += 2;
                        introFrame = introFrame > 0 ? 0 : 1;
                     } else {
                        introPhase = 2;
                     }

                     if (introX > 76) {
                        introX -= 10;
                     }
                     break;
                  case 2:
                     // Phase 2 waits 50 more calls, then clears the animation state and starts the
                     // level-complete phase.
                     if (introTimer < 50) {
                        ++introTimer;
                     } else {
                        introTimer = 0;
                        introPhase = 0;
                        introX = 0;
                        introY = 0;
                        introSway = 0;
                        levelBannerTimer = 100;
                        gameState = 17;
                     }
                  }
                  break;
               } catch (Exception e) {
                  e.printStackTrace();
                  System.out.println(" drawFontString_new morgan canvas bbbbbbbb cccccccc");
                  break;
               }
            case 1:
               if (levelBackground != null) {
                  graphics.drawImage(levelBackground, 0, 0, 0);
                  flipSpriteHorizontal(graphics, levelBackground, levelBackground.getWidth(), levelBackground.getHeight(), screenWidth - levelBackground.getWidth(), 0, 0, true);
                  graphics.drawImage(backgroundImages[0], 0, 4, 0);
               }
               break;
            case 2:
               try {
                  graphics.drawImage(levelBackground, 0, 0, 0);
                  flipSpriteHorizontal(graphics, levelBackground, levelBackground.getWidth(), levelBackground.getHeight(), screenWidth - levelBackground.getWidth(), 0, 0, true);
                  graphics.drawImage(backgroundImages[0], 0, 4, 0);
                  // bgSubFrame advances only on level 2 during play, though level 5 shares this
                  // drawing.
                  if (inLevel == 1 && levelIndex == 2) {
                     advanceBgSubFrame();
                  }

                  // Every sixth paint introFrame steps through 0..7, and toggleA clears on the
                  // wrap.
                  ++bgFrame;
                  if (bgFrame > 5) {
                     bgFrame = 0;
                  }

                  if (bgFrame == 0) {
                     if (introFrame < 7) {
                        ++introFrame;
                     } else {
                        toggleA = 0;
                        introFrame = 0;
                     }
                  }
                  break;
               } catch (Exception e) {
                  e.printStackTrace();
                  System.out.println(" drawFontString_new morgan canvas bbbbbbbb 2222222222222");
                  break;
               }
            case 3:
               try {
                  if (levelBackground != null) {
                     graphics.drawImage(levelBackground, 0, 0, 0);
                     flipSpriteHorizontal(graphics, levelBackground, levelBackground.getWidth(), levelBackground.getHeight(), screenWidth - levelBackground.getWidth(), 0, 0, true);
                     graphics.drawImage(backgroundImages[0], 0, 4, 0);
                  }

                  graphics.setClip(0, 0, screenWidth, screenHeight);
                  // These toggles flip only while introX lies in the given ranges; introX is moved
                  // only by the level-0 animation.
                  if (introX > -20 && introX < -10) {
                     toggleB = toggleB > 0 ? 0 : 1;
                  }

                  if (introX > -50 && introX < -45) {
                     toggleC = toggleC > 0 ? 0 : 1;
                  }

                  if (introX > -5 && introX < 0) {
                     toggleA = toggleA > 0 ? 0 : 1;
                  }

                  // titleStep walks 0..6, one step per paint, then stays at 6.
                  switch(titleStep) {
                  case 0:
                     titleStep = 1;
                     break;
                  case 1:
                     titleStep = 2;
                     break;
                  case 2:
                     titleStep = 3;
                     toggleA = 1;
                     break;
                  case 3:
                     titleStep = 4;
                     break;
                  case 4:
                     titleStep = 5;
                     break;
                  case 5:
                     titleStep = 6;
                     toggleA = toggleA > 0 ? 0 : 1;
                  }
                  break;
               } catch (Exception e) {
                  e.printStackTrace();
                  System.out.println(" drawFontString_new morgan canvas bbbbbbbb 3333333333333");
                  break;
               }
            case 4:
               try {
                  if (levelBackground != null) {
                     graphics.drawImage(levelBackground, 0, 0, 0);
                     flipSpriteHorizontal(graphics, levelBackground, levelBackground.getWidth(), levelBackground.getHeight(), screenWidth - levelBackground.getWidth(), 0, 0, true);
                  }

                  graphics.drawImage(backgroundImages[0], 0, 4, 0);
                  break;
               } catch (Exception e) {
                  e.printStackTrace();
                  System.out.println(" drawFontString_new morgan canvas bbbbbbbb 444444444");
                  break;
               }
            case 5:
               try {
                  graphics.drawImage(levelBackground, 0, 0, 0);
                  flipSpriteHorizontal(graphics, levelBackground, levelBackground.getWidth(), levelBackground.getHeight(), screenWidth - levelBackground.getWidth(), 0, 0, true);
                  graphics.drawImage(backgroundImages[0], 0, 4, 0);
                  if (inLevel == 1 && levelIndex == 2) {
                     advanceBgSubFrame();
                  }

                  ++bgFrame;
                  if (bgFrame > 5) {
                     bgFrame = 0;
                  }

                  if (bgFrame == 0) {
                     if (introFrame < 7) {
                        ++introFrame;
                     } else {
                        toggleA = 0;
                        introFrame = 0;
                     }
                  }
                  break;
               } catch (Exception e) {
                  e.printStackTrace();
                  System.out.println(" drawFontString_new morgan canvas bbbbbbbb 2222222222222");
                  break;
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
            System.out.println(" drawFontString_new morgan canvas bbbbbbbb ");
         }

         try {
            // During the news, blinkCounter cycles 0..20 and blinkState flips on multiples of 5;
            // otherwise blinkState is held at 0.
            if (newsShown) {
               if (blinkCounter < 20) {
                  ++blinkCounter;
               } else {
                  blinkCounter = 0;
               }

               if (blinkCounter % 5 == 0) {
                  blinkState = blinkState > 0 ? 0 : 1;
               }
            } else {
               blinkState = 0;
            }

            if (hudImage != null) {
               // The HUD sits on the bottom edge; the time shows as two digits at (107,284), e.g.
               // 7 as 07.
               graphics.drawImage(hudImage, 0, screenHeight - hudImage.getHeight(), 0);
            }

            graphics.setColor(0);
            if (timeLeft < 10) {
               graphics.drawString("0" + timeLeft, 107, 284, 0);
            } else {
               graphics.drawString("" + timeLeft, 107, 284, 0);
            }

            graphics.setColor(0);
         } catch (Exception e) {
            e.printStackTrace();
            System.out.println(" erro in drawFontString_new morgan canvas  aaaaaaaaaaa");
         }
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println(" error in robin_code bg images ");
      }

   }

   private static void advanceBgSubFrame() {
      if (bgSubFrame < 2) {
         ++bgSubFrame;
      } else {
         bgSubFrame = 0;
      }

   }

   /**
    * Whether a cell lets movement leave through its top: closed for 0, 1, 5, 12, 13, 14, 20 and
    * 22.
    */
   private static boolean isOpenTop(int row, int col) {
      switch(tileMap[row][col]) {
      case 0:
      case 1:
      case 5:
      case 12:
      case 13:
      case 14:
      case 20:
      case 22:
         return false;
      default:
         return true;
      }
   }

   /**
    * Tests the cell above against isOpenBottom's list without 25; above the top edge counts as
    * open.
    */
   private static boolean isClearNorth(int row, int col) {
      if (row - 1 >= 0) {
         switch(tileMap[row - 1][col]) {
         case 2:
         case 3:
         case 4:
         case 16:
         case 19:
         case 20:
         case 22:
         case 23:
         case 24:
            return false;
         }
      }

      return true;
   }

   /**
    * Whether a cell is open at its bottom; isClearNorth uses this list, minus 25, for the cell
    * above.
    */
   private static boolean isOpenBottom(int row, int col) {
      switch(tileMap[row][col]) {
      case 2:
      case 3:
      case 4:
      case 16:
      case 19:
      case 20:
      case 22:
      case 23:
      case 24:
      case 25:
         return false;
      default:
         return true;
      }
   }

   /**
    * Tests the cell below against isOpenTop's list, so a downward move needs the lower cell open
    * at its top; below the last row counts as open.
    */
   private static boolean isClearSouth(int row, int col) {
      if (row + 1 < mapRows) {
         switch(tileMap[row + 1][col]) {
         case 0:
         case 1:
         case 5:
         case 12:
         case 13:
         case 14:
         case 20:
         case 22:
            return false;
         }
      }

      return true;
   }

   /**
    * Whether a cell is open on its left; isClearEast applies the same list to the cell on the
    * right.
    */
   private static boolean isOpenLeft(int row, int col) {
      switch(tileMap[row][col]) {
      case 0:
      case 2:
      case 7:
      case 8:
      case 9:
      case 10:
      case 16:
      case 20:
      case 22:
      case 26:
         return false;
      default:
         return true;
      }
   }

   /**
    * Tests the cell to the left against isOpenRight's list without 9; left of column 0 counts as
    * open.
    */
   private static boolean isClearWest(int row, int col) {
      if (col - 1 >= 0) {
         switch(tileMap[row][col - 1]) {
         case 1:
         case 3:
         case 6:
         case 20:
         case 22:
         case 26:
            return false;
         }
      }

      return true;
   }

   /**
    * Whether a cell is open on its right; isClearWest uses this list, minus 9, for the cell on the
    * left.
    */
   private static boolean isOpenRight(int row, int col) {
      switch(tileMap[row][col]) {
      case 1:
      case 3:
      case 6:
      case 9:
      case 20:
      case 22:
      case 26:
         return false;
      default:
         return true;
      }
   }

   /**
    * Tests the right neighbour against isOpenLeft's list; right of the last column counts as open.
    */
   private static boolean isClearEast(int row, int col) {
      if (col + 1 < mapColumns) {
         switch(tileMap[row][col + 1]) {
         case 0:
         case 2:
         case 7:
         case 8:
         case 9:
         case 10:
         case 16:
         case 20:
         case 22:
         case 26:
            return false;
         }
      }

      return true;
   }

   /**
    * Pick in low..high inclusive: range is high - low + 1, and the absolute value of nextInt() %
    * range lies in 0..range-1. Example: (2,3) gives 2 or 3, (0,3) gives 0..3. range is 0 only when
    * high is low - 1, which returns low.
    */
   private static int randomInRange(int low, int high) {
      int range = 1 + (high - low);
      return (range == 0 ? 0 : Math.abs(random.nextInt() % range)) + low;
   }

   /**
    * Drops the references to the walking, standing and dead sprites, tiles, backgrounds, news and
    * HUD images so the garbage collector can reclaim them between levels; levelBackground and the
    * popups are kept. loadImages reloads only fields that are null, so it then picks up the new
    * levelIndex.
    */
   private static void releaseImages() {
      if (tillSprite != null) {
         tillSprite = null;
      }

      if (enemyDeadImage != null) {
         enemyDeadImage = null;
      }

      if (enemyDownImage != null) {
         enemyDownImage = null;
      }

      if (enemyLeftImage != null) {
         enemyLeftImage = null;
      }

      if (enemyRightImage != null) {
         enemyRightImage = null;
      }

      if (enemyStandImage != null) {
         enemyStandImage = null;
      }

      if (enemyUpImage != null) {
         enemyUpImage = null;
      }

      if (playerDeadImage != null) {
         playerDeadImage = null;
      }

      if (playerDownImage != null) {
         playerDownImage = null;
      }

      if (playerLeftImage != null) {
         playerLeftImage = null;
      }

      if (playerRightImage != null) {
         playerRightImage = null;
      }

      if (playerStandImage != null) {
         playerStandImage = null;
      }

      if (playerUpImage != null) {
         playerUpImage = null;
      }

      backgroundImages = null;
      cityImages = null;
      if (breakingNewsImage != null) {
         breakingNewsImage = null;
      }

      if (newsDotsImage != null) {
         newsDotsImage = null;
      }

      for(int i = 0; i < 4; ++i) {
         if (evidenceImages[i] != null) {
            evidenceImages[i] = null;
         }
      }

      if (hudImage != null) {
         hudImage = null;
      }

      System.gc();
   }

   /**
    * Loads each sprite only if its field is null, so after releaseImages it reloads for the
    * current levelIndex; the city pictures and the per-level background are rebuilt on every call.
    * The four bonus pictures come from a per-level table, e.g. level 0 uses pictures 3, 4, 1 and 2
    * for slots 0..3. A failure stops at the failing image and leaves later fields unloaded.
    */
   public final void loadImages() {
      try {
         if (tillSprite == null) {
            tillSprite = Image.createImage("/jordan/Till_number_spr.png");
         }

         if (enemyDeadImage == null) {
            enemyDeadImage = Image.createImage("/jordan/Enemy/Dead.png");
         }

         if (enemyDownImage == null) {
            enemyDownImage = Image.createImage("/jordan/Enemy/Down_Walk_Enemy.png");
         }

         if (enemyLeftImage == null) {
            enemyLeftImage = Image.createImage("/jordan/Enemy/Left_Walk_Enemy.png");
         }

         if (enemyRightImage == null) {
            enemyRightImage = Image.createImage("/jordan/Enemy/Right_Walk_Enemy.png");
         }

         if (enemyStandImage == null) {
            enemyStandImage = Image.createImage("/jordan/Enemy/Standing_Enemy.png");
         }

         if (enemyUpImage == null) {
            enemyUpImage = Image.createImage("/jordan/Enemy/Up_Walk_Enemy.png");
         }

         if (playerDeadImage == null) {
            playerDeadImage = Image.createImage("/jordan/player/player_dead.png");
         }

         if (playerDownImage == null) {
            playerDownImage = Image.createImage("/jordan/player/Down_Walk_player.png");
         }

         if (playerLeftImage == null) {
            playerLeftImage = Image.createImage("/jordan/player/Left_Walk_player.png");
         }

         if (playerRightImage == null) {
            playerRightImage = Image.createImage("/jordan/player/Right_Walk_player.png");
         }

         if (playerStandImage == null) {
            playerStandImage = Image.createImage("/jordan/player/Standing_player.png");
         }

         if (playerUpImage == null) {
            playerUpImage = Image.createImage("/jordan/player/Up_Walk_player.png");
         }

         backgroundImages = null;
         cityImages = null;
         cityImages = new Image[3];

         for(int i = 0; i < 3; ++i) {
            cityImages[i] = Image.createImage("/jordan/bg_image/" + i + ".png");
         }

         switch(levelIndex) {
         case 0:
            backgroundImages = new Image[1];

            for(int i = 0; i < 1; ++i) {
               backgroundImages[0] = Image.createImage("/jordan/bg_image/" + levelIndex + "/" + 0 + ".png");
            }
            break;
         case 1:
            backgroundImages = new Image[1];

            for(int i = 0; i < 1; ++i) {
               backgroundImages[0] = Image.createImage("/jordan/bg_image/" + levelIndex + "/" + 0 + ".png");
            }
            break;
         case 2:
         case 5:
            backgroundImages = new Image[1];

            for(int i = 0; i < 1; ++i) {
               backgroundImages[0] = Image.createImage("/jordan/bg_image/" + levelIndex + "/" + 0 + ".png");
            }
            break;
         case 3:
            backgroundImages = new Image[1];

            for(int i = 0; i < 1; ++i) {
               backgroundImages[0] = Image.createImage("/jordan/bg_image/" + levelIndex + "/" + 0 + ".png");
            }
            break;
         case 4:
            backgroundImages = new Image[1];

            for(int i = 0; i < 1; ++i) {
               backgroundImages[0] = Image.createImage("/jordan/bg_image/" + levelIndex + "/" + 0 + ".png");
            }
         }

         if (breakingNewsImage == null) {
            breakingNewsImage = Image.createImage("/jordan/news/breaking_news.png");
         }

         if (newsDotsImage == null) {
            newsDotsImage = Image.createImage("/jordan/news/news_small_dots.png");
         }

         int evidence0 = 0;
         int evidence1 = 0;
         int evidence2 = 0;
         int evidence3 = 0;
         switch(levelIndex) {
         case 0:
            evidence0 = 3;
            evidence1 = 4;
            evidence2 = 1;
            evidence3 = 2;
            break;
         case 1:
            evidence0 = 2;
            evidence1 = 6;
            evidence2 = 5;
            evidence3 = 0;
            break;
         case 2:
            evidence0 = 1;
            evidence1 = 0;
            evidence2 = 4;
            evidence3 = 3;
            break;
         case 3:
            evidence0 = 6;
            evidence1 = 5;
            evidence2 = 0;
            evidence3 = 1;
            break;
         case 4:
            evidence0 = 7;
            evidence1 = 1;
            evidence2 = 4;
            evidence3 = 6;
            break;
         case 5:
            evidence0 = 1;
            evidence1 = 0;
            evidence2 = 4;
            evidence3 = 3;
         }

         if (evidenceImages[0] == null) {
            evidenceImages[0] = Image.createImage("/jordan/news/evidences_0/" + evidence0 + ".png");
         }

         if (evidenceImages[1] == null) {
            evidenceImages[1] = Image.createImage("/jordan/news/evidences_0/" + evidence1 + ".png");
         }

         if (evidenceImages[2] == null) {
            evidenceImages[2] = Image.createImage("/jordan/news/evidences_0/" + evidence2 + ".png");
         }

         if (evidenceImages[3] == null) {
            evidenceImages[3] = Image.createImage("/jordan/news/evidences_0/" + evidence3 + ".png");
         }

         try {
            if (hudImage == null) {
               hudImage = Image.createImage("/jordan/hud/hud_0.png");
            }
         } catch (Exception e) {
            e.printStackTrace();
            System.out.println(" erro in create image ");
         }
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println(" erro in create image ");
      }

   }

   private static void clearPendingKey() {
      if (isKeyPending(6) || isKeyPending(16)) {
         pendingKey = 99;
      }

   }

   /**
    * Same pick as randomInRange without the zero-range guard: (1,80) gives 1..80 and (0,8) gives
    * 0..8.
    */
   private static int randomIntInclusive(int low, int high) {
      return Math.abs(random.nextInt() % (high + 1 - low)) + low;
   }

   private static void resetUsedMask() {
      randomDrawCount = 0;
      usedMask = 0;
   }

   /**
    * Puts enemies and the player back at their start: per-level enemy count, the fixed enemy start
    * pixels and moving states, and the player at (108,200). Used at level start and after each
    * death; item grids, score and timers are left as they are.
    */
   private static void resetLevelState() {
      switch(levelIndex) {
      case 0:
         enemyCount = 2;
         break;
      case 1:
         enemyCount = 3;
         break;
      case 2:
      case 5:
         enemyCount = 3;
         break;
      case 3:
         enemyCount = 4;
         break;
      case 4:
         enemyCount = 1;
      }

      lastEnemyRow = 0;
      lastEnemyCol = 0;
      animFrames = 1;
      enemyStates = new int[]{0, 1, 3, 2, 1, 0};
      enemyX = new int[]{200, 50, 20, 150, 40, 40};
      enemyY = new int[]{12, 50, 75, 12, 125, 125};
      switch(levelIndex) {
      case 0:
         playerX = 108;
         System.out.println("case 2");
         enemyCount = 2;
         break;
      case 1:
         playerX = 108;
         enemyCount = 3;
         break;
      case 2:
      case 5:
         playerX = 108;
         enemyCount = 3;
         break;
      case 3:
         playerX = 108;
         enemyCount = 4;
         break;
      case 4:
         playerX = 108;
         enemyCount = 1;
      }

      playerFrameCount = 4;
      frameIndex = 0;
      playerTileRow = 0;
      playerTileCol = 0;
      playerY = 200;
   }

   // Picks a slot 0..8 not picked since the last mask reset.
   private int pickUniqueSlot(int low, int high) {
      int slot;
      do {
         // Bits set by startLevel's layout draws also block slots until the count reaches 9 and
         // the mask is cleared.
         if (randomDrawCount >= 32 || randomDrawCount >= 9) {
            resetUsedMask();
         }

         slot = randomIntInclusive(0, 8);
      } while((usedMask & 1 << slot) != 0);

      usedMask |= 1 << slot;
      ++randomDrawCount;
      return slot;
   }
}
