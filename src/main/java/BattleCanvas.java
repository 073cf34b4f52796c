/*
 * Runs the battle screen of a two-fleet grid game. The board is 14 rows by 12 columns of 20-pixel
 * cells, drawn by paint, driven by a 50 ms game-loop thread and by key events, and each screen is
 * chosen by the integer field state. Most steps are two-stage: an event calls showBanner with an
 * action number, and once the banner has slid up, held and slid down, run hands that number to
 * advanceTurn. Turn changes go through scheduleAction, whose 14-frame fade calls applyAction
 * halfway and again at the end. In classic mode each shot resolves at once; in advanced mode shots
 * are first marked, then replayed together as a salvo that scrolls from mark to mark. In
 * multiplayer the two devices exchange state, fleet and cursor messages, and onDataReceived feeds
 * them back into the same state machine.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends Canvas implements Runnable{    
    /**
     * Owning application object, used here to vibrate on hits, to leave the battle and to reach
     * bluetoothLink for sending and disconnecting.
     */
    private BattleShips midlet = null;

    // The user interface objects
    private GameAssets ui = null;

    // Various mission briefings
    private String[] shipBriefings = {
            // Headquarters
            "This Invincible-class aircraft carrier is the main base and largest vessel of your fleet.",
            // Destroyer
            "This Type 42 destroyer class vessel is the most powerful ship in your fleet designed to deliver significant firepower & endurance for long term battles at sea.",
            // Frigate
            "This Type 23 Duke class frigate is your standard warship designed for surface based attack. Whilst not as powerful as the Destroyer class it still poses a serious threat to the enemy.",
            // Submarine
            "This Trafalgar-class submarine lets you take command of the battle from below seas. A silent and deadly nuclear powered vessel",
            // Landing Craft
            "Mobilise and deploy your forces out to battle with this lightly armoured and highly versatile troop carrier.",
            // Helicopter
            "Note. This unit must be placed on land.\n\nThis Apache-class helicopter has been upgraded for amphibious aerial-attack missions. Wreak havoc on the enemy with this veritable flying tank." };

    // Commentary for various events in the game
    private static final String[] hitMessages = {
            // 0-2
            "Direct Hit!", "Good Shot!", "Good Shooting Commander!!",
            // 3-5
            "Nice One Commander!!", "Enemy Hit!", "Enemy Damaged Commander!!" };

    /**
     * fireShot picks one of these at random through randomIndex for a classic-mode miss, as it
     * picks from hitMessages for a hit that does not sink.
     */
    private static final String[] missMessages = {
            // 0-2
            "Missed!! Keep it together!", "Missed!! Take action Now!!",
            "Bad Luck you missed!!",
            // 3-7
            "You Missed!! Be careful Sir!", "Target Missed!",
            "Direct Miss!! Come on Sir!!", "Target Missed!!",
            "Shot Off Target Commander!" };

    /**
     * Dialog text for statePromptLeave, wrapped by drawWrappedText inside the dialog box.
     */
    private String leaveGamePrompt = "Leave Bluetooth game?\n\nThis will end your "
            + "current multiplayer game, are you sure you want to leave the game now?";

    /**
     * Shown in stateDisconnected, which showDisconnected sets when the link to the peer is lost.
     */
    private String opponentLeftText = "Player 2 has left the game.";

    /**
     * Introductory text above the enemy rows of the statistics screen; drawStats wraps it with a
     * fixed bottom limit of 190.
     */
    private String intelText =
            "Here is the intelligence gathered on the status of the enemy fleet.";

    /**
     * Introductory text above your own fleet's rows when the statistics screen is toggled to your
     * side.
     */
    private String damageReportText =
            "Here is the damage report for your fleet.";

    // Game state identifiers
    private static final String[] stateNames = {
            "GAME_INSTRUCTIONS",
            "GAME_DEPLOYMENT_INFO",
            "GAME_DEPLOYMENT_POSITION",
            "GAME_DEPLOYED",
            "GAME_PLAY_P1_TARGET",
            "GAME_PLAY_P1_FIRE",
            "GAME_PLAY_P1_WIN",
            "GAME_PLAY_P2_TARGET",
            "GAME_PLAY_P2_FIRE",
            "GAME_PLAY_P2_WIN",
            "GAME_PROMPT_LEAVE_BT_GAME",
            "GAME_BT_DISCONNECTED",
            "GAME_SHIP_STATS",
            "GAME_PLAY_P1_FIRE_SALVO",
            "GAME_PLAY_P2_FIRE_SALVO",
            "GAME_PLAY_P1_SALVO_FINISHED",
            "GAME_PLAY_P2_SALVO_FINISHED",
            "GAME_SCENARIO_BRIEFING"
    };

    /**
     * Each state value is the index of its name in stateNames. sendStateChange and onStateChange
     * log through that index, onDataReceived accepts only values below stateNames.length, and the
     * numbers are sent between devices, so both peers must use the same numbering.
     */
    private int stateInstructions = 0;
    private int stateDeployInfo = 1;
    private int stateDeployPosition = 2;
    private int stateDeployed = 3;
    private int stateP1Target = 4;
    private int stateP1Fire = 5;
    private int stateP1Win = 6;
    private int stateP2Target = 7;
    private int stateP2Fire = 8;
    private int stateP2Win = 9;
    private int statePromptLeave = 10;
    private int stateDisconnected = 11;
    private int stateShipStats = 12;
    private int stateP1FireSalvo = 13;
    private int stateP2FireSalvo = 14;
    private int stateP1SalvoDone = 15;
    private int stateP2SalvoDone = 16;
    private int stateScenarioBriefing = 17;

    /**
     * Current screen; paint, run and keyPressed all branch on this value.
     */
    private int state = stateInstructions;
    /**
     * Screen restored when the statistics view is closed with the right soft key.
     */
    private int previousState = stateInstructions;
    /**
     * Screen restored when a multiplayer player presses the left soft key again to dismiss the
     * leave prompt.
     */
    private int stateBeforePrompt = stateInstructions;

    // Which fleet the statistics screen shows
    private boolean showEnemyStats = true;

    // Static graphics
    private Image islandImage;

    private Image island2Image;

    private Image coastImage;

    private Image barImage;

    private Image enemyBarImage;

    private Image meshImage;

    private Image targetImage;

    private Image explosionImage;

    private Image splashImage;

    private Image splashGroundImage;

    private Image fadeImage;

    private Image statsImage;

    private Image statsBarImage;

    private Image statsBarDestroyedImage;

    private Image cursorOkImage;

    private Image cursorErrorImage;

    private Image boxOkImage;

    private Image boxErrorImage;

    private Image boxClearedImage;

    private Image boxTargetImage;

    private Image deployMsgImage;

    private Image deployEndMsgImage;

    private Image victoryImage;

    private Image defeatedImage;

    private Image enemyStatsImage;

    private Image yourStatsImage;

    private Image briefingImage;

    /**
     * Vertical ship images, indexed by ship type and drawn when a ship's orientation is 0.
     */
    private Image[] shipImages = new Image[6];

    /**
     * Horizontal variants, drawn when a ship's orientation is 1.
     */
    private Image[] shipImagesHorz = new Image[6];

    /**
     * Title images for the deployment dialog, indexed by the type of deployingShip.
     */
    private Image[] shipHeaderImages = new Image[6];

    /**
     * run loops only while this field still refers to the running thread, so stopThread setting it
     * to null ends the loop after the current frame, and startThread can then start a new one.
     */
    private Thread gameThread = null;

    /**
     * Supplied by the constructor; the layout, banner position and scroll clamps are computed from
     * these two values.
     */
    private int screenWidth;

    private int screenHeight;

    // Instruction resources
    private boolean textOverflowed = false;

    /**
     * Number of wrapped lines skipped at the top of dialog text; the DOWN key raises it only while
     * textOverflowed reports that the text did not fit.
     */
    private int textScrollOffset = 0;

    // Offset of gameboard
    private int boardMarginX = 5;

    /**
     * Together with boardMarginX, the screen position of the board's top-left corner before
     * scrolling; paint adds the current board offset to both to get its origin.
     */
    private int boardMarginY = 22;

    // Own cursor location (grid x,y) and pixel location (graphics location x,y).
    // Stage 0 = waiting, 1 = moving, 2 = locking
    private int moveStage = 0;

    /**
     * Player cursor cell, rows 0-13 and columns 0-11. The moveStage field above is shared with the
     * computer's target cursor: 0 idle, 1 player cursor gliding, 2 computer cursor steering.
     */
    private int cursorRow = 0; // 0-13

    private int cursorCol = 0; // 0-11

    /**
     * Pixels travelled toward the next cell; at 5 pixels a frame it reaches 20 after four frames,
     * when updateCursor commits the step.
     */
    private int moveProgress = 0; // 0-19

    /**
     * Cursor position in board pixels: col*20 and row*20 at rest, in between while gliding.
     */
    private int cursorPixelX = 0;

    private int cursorPixelY = 0;

    /**
     * Per-frame pixel step; moveDx changes the column and moveDy the row, and at most one is
     * non-zero.
     */
    private int moveDx = 0; // 0, 5, or -5

    private int moveDy = 0; // 0, 5, or -5

    // Own board offset for scrolling, (screenWidth/2) - cursorPixelX
    private int ownBoardOffsetX = 0;

    /**
     * Scroll of the board while the player is aiming or deploying; centerOwnBoard and scrollToCell
     * clamp it to zero or below so no space shows above or left of the board.
     */
    private int ownBoardOffsetY = 0;

    // Target cursor location (grid x,y) and pixel location (graphics location x,y).
    private int targetRow = 0; // 0-13

    /**
     * Target cursor cell. In single play the computer steers it to ShotPlanner's choice; in
     * multiplayer it mirrors the opponent's cursor from cursor messages. lockTarget resolves shots
     * on your own grid at this cell.
     */
    private int targetCol = 0; // 0-11

    private int targetMoveProgress = 0; // 0-19

    private int targetPixelX = 0;

    private int targetPixelY = 0;

    private int targetDx = 0; // 0, 5, or -5

    private int targetDy = 0; // 0, 5, or -5

    /**
     * Scroll used while your fleet is being fired at (the P2 states); set by centerEnemyBoard, the
     * enemy salvo scroll in run and incoming cursor messages.
     */
    private int enemyBoardOffsetX = 0;

    private int enemyBoardOffsetY = 0;

    /**
     * Banner phase: 0 hidden, 1 sliding up, 2 holding, 3 sliding down. run steps it once a frame
     * and calls advanceTurn(bannerAction) when it slides back to the bottom.
     */
    private int bannerStage = 0;

    /**
     * Left edge of the banner; showBanner sets it so the banner's right edge meets the screen's
     * right edge.
     */
    private int bannerX = 0;

    /**
     * Height the banner has risen above the bottom of the screen, from 0 up to bannerMaxSlide.
     */
    private int bannerSlide = 0;

    /**
     * At 6 pixels a frame the 30-pixel rise takes 5 frames each way.
     */
    private int bannerSpeed = 6;

    /**
     * Frames left in the hold phase; set to 23 when the banner reaches the top.
     */
    private int bannerHoldFrames = 0;

    private int bannerMaxSlide = 30;

    /**
     * Width used to right-align the banner: on a 176-pixel screen bannerX becomes 6.
     */
    private int bannerWidth = 170;

    private String bannerText = "";

    /**
     * Fade countdown from 14, set by scheduleAction; run applies the pending action at 7 and again
     * at 0.
     */
    private int fadeFrames = 0;

    /**
     * Screen-shake countdown; a hit sets 8 and paint, not run, counts it down.
     */
    private int hitFlashFrames = 0;

    /**
     * Counters shown by drawHud: the player's shots and hits here, the opponent's in the two
     * fields below.
     */
    private int shotsFired = 0;

    private int shotsHit = 0;

    private int enemyShotsFired = 0;

    private int enemyShotsHit = 0;

    /**
     * Shots remaining this turn. In advanced mode a turn starts with one shot per ship still
     * afloat and each accepted mark uses one; the classic branches do not read it.
     */
    private int shotsLeft = 1;

    /**
     * When set, an enemy miss in classic mode ends with action 5 like a hit, so the enemy fires
     * again instead of handing over the turn.
     */
    private boolean altMissPending = false;

    /**
     * Computer aiming module; its targetX is compared with a row and its targetY with a column.
     */
    public ShotPlanner target; // target module

    // Multiplayer specific
    private boolean isMultiplayer = false;

    /**
     * Chooses who shoots first: when both sides are deployed the host enters targeting and the
     * other device waits in the enemy turn.
     */
    private boolean isHost = false;

    /**
     * Last state received from the peer; the deployment handshake and salvo synchronisation
     * compare against it.
     */
    private int opponentState = stateInstructions;

    /**
     * Ensures the deployed state is echoed back to the peer only once per game.
     */
    private boolean readySent = false;

    // Deployment
    private Ship deployingShip;

    /**
     * Index into the player's ships of the ship now being placed; advanceTurn case 1 moves it to
     * the next one.
     */
    private int deployIndex;

    /**
     * Flipped by the fire key while positioning; also pushed into deployingShip so its span and
     * images follow.
     */
    private int deployOrientation = 0; // 0 = vertical, 1 = horizontal

    /**
     * Records that the briefing was opened from the deployed screen, so closing it returns there
     * rather than to the instructions.
     */
    private boolean briefingFromGame = false;

    /**
     * Animation objects drawn in the fire states. During an advanced salvo, element i belongs to
     * mark i, which updateEffects relies on to resolve each shot.
     */
    private Vector effects = new Vector();

    /**
     * Position in the list of marks while a salvo is being replayed.
     */
    private int salvoIndex = 0;

    /**
     * Holds both fleets and grids; must be set through setBoard before the game starts, since
     * nearly every method reads it.
     */
    private Scenario board = null;

    /**
     * Action that advanceTurn will run when the current banner finishes.
     */
    private int bannerAction = -1;

    /**
     * Action that applyAction runs when the fade reaches its midpoint and its end.
     */
    private int pendingAction = 0;

    /**
     * Effect kinds for addDelayedEffect: ship hit, water splash, ground splash.
     */
    private static int effectExplosion = 0;

    private static int effectSplash = 1;

    private static int effectGroundSplash = 2;

    /**
     * True while a scroll toward a cell is in progress; scrollToCell ignores new requests while it
     * is set, so callers clear it before starting the next scroll.
     */
    private boolean salvoAnimating = false;

    /**
     * Must run before startGame or the first paint. It also builds a new ShotPlanner over the same
     * board, so the computer's aim begins fresh for this scenario.
     */
    public final void setBoard(Scenario board) {
        this.board = board;
        // Initialize Target Algorithm here
        target = new ShotPlanner(this.board);
    }

    /**
     * Switches to full-screen mode and keeps the screen size given by the caller rather than
     * reading it from the canvas.
     */
    public BattleCanvas(BattleShips midlet, GameAssets ui, int screenWidth, int screenHeight) {
        setFullScreenMode(true);

        // Save the game objects
        this.midlet = midlet;
        this.ui = ui;
        // Save the screen size
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    /**
     * Restarts a single-player game straight at the instructions screen.
     */
    public final void resetGame() {
        startGame(false, false);
    }

    /**
     * Resets the banner, both cursors and scrolls, the shot counters and deployment back to the
     * first ship, then opens either the scenario briefing or the instructions. The board's grids
     * and the effect list are not touched here.
     */
    public final void startGame(boolean isMultiplayer, boolean showBriefing) {
        bannerStage = 0;
        bannerAction = 0;
        bannerHoldFrames = 0;
        bannerSlide = 0;
        bannerX = 0;
        briefingFromGame = false;
        textScrollOffset = 0;
        // Both cursors return to cell (0,0) with no scroll.
        resetMotion(1);
        resetMotion(2);

        state = showBriefing ? this.stateScenarioBriefing : this.stateInstructions;

        this.isMultiplayer = isMultiplayer;

        shotsFired = 0;
        shotsHit = 0;
        enemyShotsHit = 0;
        enemyShotsFired = 0;

        deployOrientation = 0;
        deployingShip = null;
        deployIndex = 0;
    }

    /**
     * Opens the briefing from the deployed screen or closes it back there. In multiplayer each
     * call resends the fleet layout, which the peer also takes as a deployed state change (see
     * case 2 in onDataReceived).
     */
    public final void setBriefingMode(boolean viewing) {
        if (viewing) {
            state = stateScenarioBriefing;
            briefingFromGame = true;
        } else {
           state = stateDeployed;
        }

        if (isMultiplayer)
           sendShipPositions();
    }

    /**
     * who 2 resets the target cursor and any other value the player's cursor; either way moveStage
     * returns to 0, which also halts the computer's steering.
     */
    private void resetMotion(int who) {
        if (who == 2) {
            targetRow = 0;
            targetCol = 0;
            targetPixelX = targetCol * 20;
            targetPixelY = targetRow * 20;
            targetDx = targetDy = targetMoveProgress = 0;
            enemyBoardOffsetX = enemyBoardOffsetY = 0;
        } else {
           cursorRow = 0;
           cursorCol = 0;
           cursorPixelX = cursorCol * 20;
           cursorPixelY = cursorRow * 20;
           moveDx = moveDy = moveProgress = 0;
           ownBoardOffsetX = ownBoardOffsetY = 0;
           // Cancels a held-key glide so the cursor does not resume moving on the next frame.
           keyMoving = false;
        }

        moveStage = 0;
    }

    /**
     * Opens a player turn: clears last turn's marks on the enemy grid and the effects, and sets
     * the salvo size to board.countLivePlayerShips(), for example 4 shots when that returns 4. It
     * then either declares victory or enters targeting.
     */
    private void startPlayerTurn() {
        board.clearEnemyGridMarks();
        effects.removeAllElements();
        shotsLeft = board.countLivePlayerShips();

        if (board.allEnemyShipsSunk()) {
            state = stateP1Win;
            if (isMultiplayer)
                sendStateChange(state);
            ui.playSound("finale");
        } else {
            state = stateP1Target;
            moveStage = 0;
            moveProgress = 0;
            if (isMultiplayer)
                sendStateChange(stateP1Target);
        }
    }

    /**
     * After a classic-mode hit the player fires again: effects are cleared and targeting resumes
     * with the cursor idle.
     */
    private void advanceShot() {
        shotsLeft--;
        effects.removeAllElements();
        state = stateP1Target;
        moveStage = 0;
        moveProgress = 0;
        if (isMultiplayer)
            sendStateChange(state);
    }

    /**
     * Enemy turn in two phases. With init false (the fade midpoint) it clears your grid's marks,
     * sets the salvo size from the enemy's live ships and enters enemy targeting. With init true
     * (fade end) it checks for defeat, otherwise starts the computer's aim.
     */
    private void runEnemyTurn(boolean init) {
        if (!init) {
            board.clearPlayerGridMarks();
            effects.removeAllElements();
            shotsLeft = board.countLiveEnemyShips();

            state = stateP2Target;
            if (isMultiplayer)
                sendStateChange(state);
        } else {
            if (board.allPlayerShipsSunk()) {
                state = stateP2Win;
                if (isMultiplayer)
                    sendStateChange(state);
                ui.playSound("finale");
            } else {
                // Only in single play does the planner choose cells; in multiplayer the peer's
                // cursor messages move the target cursor instead.
                if (!isMultiplayer) {
                    target.reset();
                    target.chooseTarget();
                    
                }
                // Progress 20 makes updateCursor treat the current cell as reached, so on the next
                // frame it picks the first step toward the chosen target.
                moveStage = 2;
                targetMoveProgress = 20;
            }
        }
    }

    /**
     * After a classic enemy hit the enemy fires again: in single play a new target is chosen and
     * the steering restarts from the current cell.
     */
    private void nextEnemyShot() {
        shotsLeft--;
        effects.removeAllElements();
        state = stateP2Target;
        if (!isMultiplayer)
            target.chooseTarget();
        moveStage = 2;
        targetMoveProgress = 20;
    }

    /**
     * Loads each bitmap from the application resources by path. A missing file leaves its field
     * null, as loadImage logs and returns null, and the ship images are named from
     * Ship.lookupNames[type] with plain, _horz and _header variants.
     */
    public final void loadImages() {
        try {
            coastImage = loadImage("/coast.png");
            islandImage = loadImage("/island.png");
            island2Image = loadImage("/island2.png");
            barImage = loadImage("/bar.png");
            enemyBarImage = loadImage("/enemy_bar.png");
            loadImage("/hit_msg.png");
            loadImage("/miss_msg.png");

            for (int i = 0; i < 6; ++i) {
                shipImages[i] = loadImage("/"
                        + Ship.lookupNames[i] + ".png");
                shipImagesHorz[i] = loadImage("/"
                        + Ship.lookupNames[i] + "_horz.png");
                shipHeaderImages[i] = loadImage("/"
                        + Ship.lookupNames[i] + "_header.png");
            }

            meshImage = loadImage("/mesh.png");

            explosionImage = loadImage("/explosion2.png");
            splashImage = loadImage("/explosion_splash.png");
            splashGroundImage = loadImage("/explosion_splash_ground.png");
            cursorOkImage = loadImage("/cursor_ok.png");
            cursorErrorImage = loadImage("/cursor_error.png");
            boxOkImage = loadImage("/box_ok.png");
            boxErrorImage = loadImage("/box_error.png");
            boxClearedImage = loadImage("/box_cleared.png");
            boxTargetImage = loadImage("/box_target.png");
            fadeImage = loadImage("/fade.png");
            targetImage = loadImage("/target.png");

            // Statistics
            enemyStatsImage = loadImage("/enemy_stats.png");
            yourStatsImage = loadImage("/your_stats.png");
            statsImage = loadImage("/stats.png");
            statsBarImage = loadImage("/stats_bar.png");
            statsBarDestroyedImage = loadImage("/stats_bar_destroyed.png");

            // The "victory" image overlay
            victoryImage = loadImage("/victory.png");

            // The "defeated" image overlay
            defeatedImage = loadImage("/defeated.png");

            // The deployment messages
            deployMsgImage = loadImage("/deploy_msg.png");
            deployEndMsgImage = loadImage("/deploy_end_msg.png");

            // Briefing Mission
            briefingImage = loadImage("/briefing_message.png");
        } catch (Exception e) {
        }
    }

    /**
     * Returns null instead of throwing when Image.createImage fails, so one bad resource does not
     * stop the rest from loading.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("loadImage: Unable to load " + path);
        }
        return null;
    }

    /**
     * Drops the bitmap references and asks for a collection so the memory can be reclaimed. paint
     * calls getWidth on several of these images, so loadImages must run again before the canvas is
     * shown.
     */
    public final void releaseImages() {
        enemyBarImage = null;
        barImage = null;
        island2Image = null;
        islandImage = null;
        coastImage = null;
        explosionImage = null;
        meshImage = null;
        boxTargetImage = null;
        boxClearedImage = null;
        boxErrorImage = null;
        boxOkImage = null;
        cursorErrorImage = null;
        cursorOkImage = null;
        statsBarDestroyedImage = null;
        statsBarImage = null;
        statsImage = null;
        targetImage = null;
        fadeImage = null;
        splashImage = null;
        splashGroundImage = null;
        defeatedImage = null;
        victoryImage = null;
        deployEndMsgImage = null;
        deployMsgImage = null;
        yourStatsImage = null;
        enemyStatsImage = null;

        for (int i = 0; i < 6; ++i) {
           shipImages[i] = null;
           shipImagesHorz[i] = null;
           shipHeaderImages[i] = null;
        }

        System.gc();// Activating garbage collector to collect unused memory
    }
/**
 * Draws one frame in layers: sea fill, the scrolled land images, the grid of whichever side is
 * under fire, the grid lines, then the overlay, cursor and HUD for the current state, and finally
 * the fade and soft-key labels. run requests it once a frame.
 */
public final void paint(Graphics g) {
        // Draw the background
        int ox = this.boardMarginX + this.ownBoardOffsetX, // X origin
        // offset
        oy = this.boardMarginY + this.ownBoardOffsetY; // Y origin offset

        // While the opponent is firing, your fleet is drawn using the enemy scroll offsets, which
        // follow the opponent's target cursor.
        if ((state == stateP2Target) || (state == stateP2Fire)
                || (state == stateP2SalvoDone) || (state == stateP2FireSalvo)) {
            ox = this.boardMarginX + this.enemyBoardOffsetX;
            oy = this.boardMarginY + this.enemyBoardOffsetY;
        }

        // Each frame with a count left shifts the board 2 pixels right on even counts and left on
        // odd ones, so the 8 frames after a hit shake it back and forth.
        if (hitFlashFrames > 0) {
            if ((hitFlashFrames % 2) == 0) {
                ox += 2;
            } else {
                ox -= 2;
            }
            --hitFlashFrames;
        }

        g.setColor(0x66BBCC);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);

        // Draw static resources
        g.drawImage(coastImage, ox + 240 - coastImage.getWidth(), oy,
                Graphics.TOP | Graphics.LEFT);
        // The coast image above is right-aligned to the board's 240-pixel right edge; both islands
        // sit at fixed board positions, so all three scroll with the board.
        g.drawImage(islandImage, ox, oy, Graphics.TOP | Graphics.LEFT);
        g.drawImage(island2Image, ox + 60, oy + 180,
                Graphics.TOP | Graphics.LEFT);

        // Draw target locations on screen
        if ((state == stateP1Fire) || (state == stateP1FireSalvo)
                || (state == stateP1Target) || (state == stateP1SalvoDone)) {
            // Only sunk enemy ships are revealed. Ship and mark getters call the row X and the
            // column Y, so pixel x comes from getPosY()*20 and pixel y from getPosX()*20.
            for (int shipIndex = 0; shipIndex < board
                    .getEnemyShipCount(); ++shipIndex) {
                Ship ship = board.getEnemyShip(shipIndex);
                if (ship.isSunk()) {
                    // Draw the ship which has been targeted
                    int sx = ship.getPosY() * 20;
                    int sy = ship.getPosX() * 20;

                    if (ship.getOrientation() == 0) {
                        g.drawImage(shipImages[ship.getType()],
                                ox + sx, oy + sy, Graphics.TOP
                                        | Graphics.LEFT);
                    } else { // Horizontal
                        g.drawImage(this.shipImagesHorz[ship
                                .getType()], ox
                                + sx, oy + sy, Graphics.TOP
                                | Graphics.LEFT);
                    }
                }
            }

            // i is the row (0-13) and j the column (0-11). A hit cell whose state is 0 or above
            // counts as a ship hit and gets boxErrorImage; a negative state gets boxClearedImage.
            for (int i = 0; i < 14; ++i) {
                for (int j = 0; j < 12; ++j) {

                    // Draw Misses in advanced game
                    if ((board.getGameMode() == Scenario.MODE_ADVANCED)
                            && (board.isEnemyCellMarked(i, j))) {
                        if (!board.isEnemyCellHit(i, j)) {
                            g.drawImage(boxTargetImage, ox + j * 20,
                                    oy + i * 20, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    // Draw target locations on screen
                    if (board.isEnemyCellHit(i, j)) {
                        g.drawImage(
                                (board.getEnemyCellState(i, j) >= 0 ? boxErrorImage
                                        : boxClearedImage), ox + j * 20,
                                oy + i * 20, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        // Draw your fleet
        else if ((state == stateP2Fire) || (state == stateP2FireSalvo)
                || (state == stateP2Target) || (state == stateP2SalvoDone)) {
            // During enemy turns your whole fleet is drawn, sunk or not, under the hit and mark
            // boxes.
            for (int shipIndex = 0; shipIndex < board
                    .getPlayerShipCount(); ++shipIndex) {
                Ship ship = board.getPlayerShip(shipIndex);
                // Draw the ship which has been targeted
                int sx = ship.getPosY() * 20;
                int sy = ship.getPosX() * 20;

                if (ship.getOrientation() == 0) {
                    g.drawImage(shipImages[ship.getType()], ox + sx,
                            oy + sy, Graphics.TOP | Graphics.LEFT);
                } else { // Horizontal
                    g.drawImage(this.shipImagesHorz[ship.getType()],
                            ox + sx, oy + sy, Graphics.TOP
                                    | Graphics.LEFT);
                }
            }

            for (int i = 0; i < 14; ++i) {
                for (int j = 0; j < 12; ++j) {
                    // Draw Misses in advanced game
                    if ((board.getGameMode() == Scenario.MODE_ADVANCED)
                            && (board.isPlayerCellMarked(i, j))) {
                        if (!board.isPlayerCellHit(i, j)) {
                            g.drawImage(boxTargetImage, ox + j * 20,
                                    oy + i * 20, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    if (board.isPlayerCellHit(i, j)) {
                        g.drawImage(
                                (board.getPlayerCellState(i, j) >= 0 ? boxErrorImage
                                        : this.boxClearedImage), ox + j * 20,
                                oy + i * 20, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        // Draw the grid mesh
        g.setColor(0x82D9E7);

        // Thirteen vertical lines at x 0 to 240 and fifteen horizontal lines at y 0 to 280 bound
        // the 12 by 14 cells.
        int x = 0;
        for (x = 0; x <= 240; x += 20) {
            g
                    .drawLine(ox + x, oy, ox + x, oy + 280);
        }

        int y = 0;
        for (y = 0; y <= 280; y += 20) {
            g.drawLine(ox, oy + y, ox + 240, oy + y);
        }
        // Draw final icons
        if ((state == stateInstructions)
                || (state == stateScenarioBriefing)) {
            drawHud(g);
            drawOverlay(g);
            ui.drawRight(g, "Continue", this);

        } else if (state == statePromptLeave) {
            drawHud(g);
            drawOverlay(g);
            ui.drawLeft(g, "No", this);
            ui.drawRight(g, "Yes", this);
        } else if (state == stateDisconnected) {
            drawHud(g);
            drawOverlay(g);
        } else if ((state == stateP1Win) || (state == stateP2Win)) {
            drawHud(g);
            drawOverlay(g);
        } else if ((state == stateDeployInfo) || (state == stateDeployPosition)) {
            drawFleet(g, ox, oy);
            if (state == stateDeployInfo) {
                drawHud(g);
                drawOverlay(g);
                ui.drawRight(g, "Deploy", this);
            } else if (bannerStage != 0) {
                drawHud(g);
            } else {
                // tryPlacePlayerShip is used here only to decide whether the ok or error images
                // are drawn; the ship is actually placed in keyPressed through placePlayerShip.
                boolean placeable = board.tryPlacePlayerShip(deployIndex,
                        this.cursorRow, this.cursorCol, this.deployOrientation);

                // Draw the AOE box boxes
                if (this.deployOrientation == 0) { // Vertical
                    g.drawImage(shipImages[this.deployingShip.getType()],
                            ox + this.cursorPixelX, oy + this.cursorPixelY,
                            Graphics.TOP | Graphics.LEFT);
                    // One box per covered cell: getSpanX columns across (i*20 in x) by getSpanY
                    // rows down (j*20 in y), read from the ship after its orientation was set.
                    for (int i = 0; i < this.deployingShip.getSpanX(); ++i) {
                        for (int j = 0; j < this.deployingShip.getSpanY(); ++j) {
                            g
                                    .drawImage(
                                            (placeable ? this.boxOkImage
                                                    : boxErrorImage), ox
                                                    + this.cursorPixelX + (i * 20),
                                            oy + this.cursorPixelY + (j * 20),
                                            Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } else { // Horizontal
                    g.drawImage(shipImagesHorz[this.deployingShip
                            .getType()], ox + this.cursorPixelX, oy
                            + this.cursorPixelY, Graphics.TOP | Graphics.LEFT);

                    for (int i = 0; i < this.deployingShip.getSpanX(); ++i) {
                        for (int j = 0; j < this.deployingShip.getSpanY(); ++j) {
                            g
                                    .drawImage(
                                            (placeable ? boxOkImage
                                                    : boxErrorImage), ox
                                                    + this.cursorPixelX + (i * 20),
                                            oy + this.cursorPixelY + (j * 20),
                                            Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                // Draw cursor
                g
                        .drawImage(
                                (placeable ? this.cursorOkImage
                                        : this.cursorErrorImage),
                                ox + this.cursorPixelX - 2, oy
                                        + this.cursorPixelY - 2,
                                Graphics.TOP | Graphics.LEFT);
                drawHud(g);
                ui.drawRight(g, "OK", this);
            }
        } else if (state == stateDeployed) {
            drawHud(g);
            drawOverlay(g);
            // The right soft key starts the battle only when the opponent is also deployed,
            // matching the check in keyPressed.
            if (!isMultiplayer || (isMultiplayer && opponentState == stateDeployed)) {
                ui.drawRight(g, "Move Out!", this);
            }
        } else if (state == stateShipStats) {
            drawHud(g);
            drawOverlay(g);
            ui.drawRight(g, "Hide Intel", this);
        }
        // Target players turn
        else if (state == stateP1Target) {
            g.drawImage(targetImage, ox + cursorPixelX - 2, oy + cursorPixelY
                    - 2, Graphics.TOP | Graphics.LEFT);
            drawHud(g);
        } else if (state == stateP2Target) {
            g.drawImage(targetImage, ox + this.targetPixelX - 2, oy
                    + this.targetPixelY - 2, Graphics.TOP | Graphics.LEFT);
            drawHud(g);
        } else if ((state == stateP1Fire) || (state == stateP1FireSalvo)
                || (state == stateP2Fire) || (state == stateP2FireSalvo)) {
            // Draw effects
           for (int i = 0; i < this.effects.size(); ++i) {
              ((Animation) this.effects.elementAt(i)).draw(g, this, ox, oy);
           }

            // Draw target cursor
            g.drawImage(targetImage, ox
                    + (state == stateP1Fire || state == stateP1FireSalvo ? this.cursorPixelX
                            : this.targetPixelX)
                    - 2,
                    oy
                            + (state == stateP1Fire || state == stateP1FireSalvo ? this.cursorPixelY
                                    : this.targetPixelY) - 2,
                    Graphics.TOP | Graphics.LEFT);
            // In the fire states the effects are drawn first, then the aiming image at the
            // player's cursor for player fire or at the target cursor for enemy fire.
            drawHud(g);
        }
        else if (state == stateP1SalvoDone || state == stateP2SalvoDone) {
            drawHud(g);
        }
        // The fade is drawn over the board, dialog and HUD; the soft-key labels come after it.
        drawFade(g);
        if (state != statePromptLeave)
            ui.drawLeft(g, "Menu", this);

        // The Intel label appears under the same condition in which keyPressed accepts the right
        // soft key to open the statistics.
        if ((state == stateP1Target) && (bannerStage == 0)) {
            ui.drawRight(g, "Intel", this);
        }
    }

    /**
     * During enemy turns the enemy bar shows the opponent's shot and hit counts; otherwise the
     * player's bar shows the player's. Numbers are drawn at x 30 and 92 on the bar, and the banner
     * is drawn last so it sits on top.
     */
    private void drawHud(Graphics g) {
        // Draw fixed side
        if ((state == stateP2Target) || (state == stateP2Fire)
                || (state == stateP2FireSalvo) || (state == stateP2SalvoDone)) {
            g.drawImage(enemyBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            ui.smallFont.drawText(g, Integer
                .toString(this.enemyShotsFired), 30, 2);
            ui.smallFont.drawText(g, Integer
                .toString(this.enemyShotsHit), 92, 2);
        } else {
            g.drawImage(barImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            ui.smallFont.drawText(g, Integer.toString(shotsFired),
                    30, 2);
            ui.smallFont.drawText(g, Integer.toString(shotsHit),
                    92, 2);
        }

        drawBanner(g);
    }

    /**
     * Draws the player's ships placed so far; a ship whose getPosY() is negative is skipped, which
     * is how unplaced ships are left out during deployment.
     */
    private void drawFleet(Graphics g, int ox, int oy) {
        // Draw the ships placed so far
        for (int i = 0; i < board.getPlayerShipCount(); ++i) {
            Ship ship = board.getPlayerShip(i);
            if (ship.getPosY() >= 0) {
                g.drawImage(
                        (ship.getOrientation() == 0 ? shipImages[ship
                                .getType()]
                                : this.shipImagesHorz[ship.getType()]),
                        ox + ship.getPosY() * 20, oy + ship.getPosX() * 20,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Dims the whole screen by tiling meshImage, centres the dialog box image, then fills it
     * according to the state. Text starts 15 pixels in and 25 down; b is the lowest y text may
     * reach, two font lines above the dialog's bottom.
     */
    private void drawOverlay(Graphics g) {
        // Calculate boundary of dialog box
        int dbx = (screenWidth - ui.canvasImage.getWidth()) / 2;
        int dby = (screenHeight - ui.canvasImage.getHeight()) / 2;

        // Draw grid mesh
        for (int x = 0; x <= screenWidth; x += meshImage.getWidth()) {
           for (int y = 0; y <= screenHeight; y += meshImage.getHeight()) {
              g.drawImage(meshImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Draw dialog box
        g.drawImage(ui.canvasImage, dbx, dby, Graphics.TOP | Graphics.LEFT);

        int tx = dbx + 15; // Text position
        int ty = dby + 25; // \|/
        // For a dialog at y 20 that is 200 pixels tall, with a 14-pixel font, b is 20 + 200 - 28 =
        // 192.
        int b = dby + (ui.canvasImage.getHeight() - (ui.outlinedFont
                .getHeight() * 2));
        if (state == stateShipStats) {
           drawStats(g, tx + 10, ty);
        }
        else if (state == stateInstructions) {
            // The instructions screen is a single image centred on the screen, not wrapped text.
            g.drawImage(this.deployMsgImage, (screenWidth
                - deployMsgImage.getWidth()) / 2, (screenHeight
                - this.deployMsgImage.getHeight()) / 2,
                Graphics.TOP | Graphics.LEFT);
        } else if (state == stateScenarioBriefing) {
           // Draw the briefing title
           g.drawImage(briefingImage, (screenWidth
               - briefingImage.getWidth()) / 2, ty, Graphics.TOP | Graphics.LEFT);

           // Draw the scenarion description
           int dy = ty + (briefingImage.getHeight() + 20);
           drawWrappedText(g, board.getScenarioDescription(), tx, dy, b);
        } else if (state == statePromptLeave) {
            drawWrappedText(g, leaveGamePrompt, tx, ty, b);
        } else if (state == stateDisconnected) {
            drawWrappedText(g, opponentLeftText, tx, ty, b);
        } else if ((state == stateDeployInfo) || (state == stateDeployPosition)) {            
            // The ship title is centred using the canvas's own getWidth rather than screenWidth,
            // and the briefing text starts 10 pixels below it.
            g.drawImage(shipHeaderImages[deployingShip.getType()],
                (this.getWidth()
                - shipHeaderImages[deployingShip.getType()].getWidth()) / 2,
                ty,
                Graphics.TOP | Graphics.LEFT);
            int py = ty + (shipHeaderImages[deployingShip.getType()].getHeight() + 10);
            drawWrappedText(g, shipBriefings[deployingShip.getType()], tx, py, b);
        } else if (state == stateDeployed) {
            g
                    .drawImage(deployEndMsgImage, (screenWidth
                            - deployEndMsgImage.getWidth()) / 2, dby + 30,
                            Graphics.TOP | Graphics.LEFT);
            // Until the peer reports deployed, a waiting line is shown 50 pixels below the top of
            // the end-of-deployment image plus its height.
            if (isMultiplayer && (opponentState != stateDeployed)) {
                ui.outlinedFont
                        .drawText(g, "Waiting for opponent...",
                                (screenWidth
                                        - ui.outlinedFont
                                                .stringWidth("Waiting for opponent...")) / 2,
                                dby + 50 + (deployEndMsgImage.getHeight()));
            }
        } else if (state == stateP1Win) {
            g.drawImage(victoryImage, (screenWidth
                    - victoryImage.getWidth()) / 2, (screenHeight
                    - victoryImage.getHeight()) / 2, Graphics.TOP
                    | Graphics.LEFT);
        } else if (state == stateP2Win) {
            g.drawImage(defeatedImage, (screenWidth
                    - defeatedImage.getWidth()) / 2, (screenHeight
                    - defeatedImage.getHeight()) / 2, Graphics.TOP
                    | Graphics.LEFT);
        }
    }

    /**
     * Wraps text to the dialog width minus 30 (15 pixels of margin each side), splits it into
     * lines and draws from line textScrollOffset on. Each line advances y by the font height minus
     * 2; once y passes b it stops and sets textOverflowed, which lets DOWN scroll further.
     */
    private void drawWrappedText(Graphics g, String text, int x, int y, int b) {
        String parsedStr = ui.outlinedFont.wrapText(text, ui.canvasImage
                .getWidth()
                - 30);
        String[] lines = StringUtils.split("\n", parsedStr);

        textOverflowed = false;
        for (int i = 0; i < lines.length; ++i) {
            if (i >= textScrollOffset) {
                ui.outlinedFont.drawText(g, lines[i], x, y);
                y += ui.outlinedFont.getHeight() - 2;
                if (y > b) {
                    textOverflowed = true;
                    break;
                }
            }
        }
    }

    /**
     * Shows one fleet, chosen by showEnemyStats: a title image, wrapped intro text, then one row
     * per ship type present, 13 pixels apart. Each row has a count, the type name and a 70-pixel
     * bar for the remaining cells.
     */
    private void drawStats(Graphics g, int x, int y) {
        // Display enemy statistics
        if (showEnemyStats) {
            g.drawImage(enemyStatsImage, (screenWidth
                    - enemyStatsImage.getWidth()) / 2, y, Graphics.TOP
                    | Graphics.LEFT);
            y += (enemyStatsImage.getHeight() + 10);
            drawWrappedText(g, intelText, x, y, 190);
            // A fixed 55 pixels is reserved for the intro text, so the ship rows start at the same
            // place whatever its wrapping.
            y += 55;

            for (int i = 0; i < Ship.lookupNames.length; ++i) {
                int numShips = board.countEnemyShipsOfType(i);
                int hits = board.sumEnemyShipHits(i);
                int area = board.sumEnemyShipAreas(i);
                // Types the fleet does not include get no row, so the rows close up.
                if (numShips > 0) {
                    ui.smallFont.drawText(g, numShips + " x "
                            + Ship.lookupNames[i].toUpperCase()
                            , x, y);
                    g.drawImage(statsImage, x + 75, y - 1,
                            Graphics.TOP | Graphics.LEFT);
                    // When every cell of that type has been hit, the destroyed bar replaces the
                    // normal one.
                    if (hits == area) {
                       g.drawImage(statsBarDestroyedImage,
                            x + 75 + 2, y + 1, Graphics.TOP | Graphics.LEFT);
                    } else {
                        // The clip shows only the undamaged share of the 70-pixel bar: an area of
                        // 5 with 2 hits gives (3*70)/5 = 42 pixels. The clip is then restored to
                        // the full screen so later drawing is not cut.
                        g.setClip(x + 75 + 2, y + 1,
                                (((area - hits) * 70)
                                / area), this.statsBarImage.getHeight());
                        g.drawImage(statsBarImage, x + 75 + 2, y + 1,
                                Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    }
                    y += 13;
                }
            }
        }

        else {
            g.drawImage(yourStatsImage, (screenWidth
                    - yourStatsImage.getWidth()) / 2, y, Graphics.TOP
                    | Graphics.LEFT);
            y += (yourStatsImage.getHeight() + 10);
            drawWrappedText(g, damageReportText, x, y, 190);
            y += 55;

            for (int i = 0; i < Ship.lookupNames.length; ++i) {
                int numShips = board.countPlayerShipsOfType(i);
                int hits = board.sumPlayerShipHits(i);
                int area = board.sumPlayerShipAreas(i);

                if (numShips > 0) {
                    ui.smallFont.drawText(g, numShips + " x "
                            + Ship.lookupNames[i].toUpperCase(), x, y);
                    g.drawImage(this.statsImage, x + 75, y - 1,
                            Graphics.TOP | Graphics.LEFT);
                    if (hits == area) {
                      g.drawImage(statsBarDestroyedImage,
                            x + 75 + 2, y + 1, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setClip(x + 75 + 2, y + 1,
                            (((area - hits) * 70)
                            / area), this.statsBarImage.getHeight());
                        g.drawImage(this.statsBarImage,
                            x + 75 + 2, y + 1, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    }
                    y += 13;
                }
            }
        }
    }

    /**
     * Starts a banner at the bottom right with the given action. With speed 6, a 30-pixel rise and
     * 23 hold frames, it takes 5 + 23 + 5 frames, about 1.65 seconds at 50 ms a frame, before
     * advanceTurn(action) runs.
     */
    private void showBanner(String text, int action) {
        bannerX = screenWidth - bannerWidth;
        bannerSpeed = 6;
        this.bannerText = text;
        bannerStage = 1;
        bannerHoldFrames = 0;
        bannerAction = action;
        }

    /**
     * Runs the step a banner was shown for, once that banner has slid away. Actions 7 and 10, used
     * by the banners between advanced-mode marks, have no case here, so those banners only end.
     */
    private void advanceTurn(int action) {
        // After the peer disconnects, no further transitions happen.
        if (state == stateDisconnected)
            return;

        switch (action) {
        // keyPressed uses this action only when another ship remains, so deployIndex+1 is a valid
        // ship; the new ship starts vertical and its briefing is shown first.
        case 1: // Deploy next ship
            resetMotion(1);
            state = stateDeployInfo;
            ++deployIndex;
            deployOrientation = 0; // 0 = vertical, 1 = horizontal
            deployingShip = board.getPlayerShip(deployIndex);
            deployingShip.setOrientation(deployOrientation);
            break;
        // In multiplayer the deployed state and the fleet layout are both sent, so the peer learns
        // this side is ready and where its ships lie.
        case 2: // Deploy complete
            resetMotion(1);
            state = stateDeployed;
            if (isMultiplayer) {
                this.sendStateChange(state);
                this.sendShipPositions();
            }
            break;
        // Classic hit: the player wins or shoots again.
        case 3: // Shot complete
            if (board.allEnemyShipsSunk()) {
                state = stateP1Win;
                if (isMultiplayer)
                    this.sendStateChange(state);
                ui.playSound("finale");
            } else
                advanceShot();
            break;
        // Classic miss: the fade hands the turn to the enemy via applyAction action 2.
        case 4: // Player missed
            scheduleAction(2);
            break;
        // Classic enemy hit: the enemy wins or fires again.
        case 5: // Enemy hit
            if (board.allPlayerShipsSunk()) {
                state = stateP2Win;
                if (isMultiplayer)
                    sendStateChange(state);
                ui.playSound("finale");
            } else
                nextEnemyShot();
            break;
        // Classic enemy miss: unless the player's fleet is gone, the fade returns the turn to the
        // player via action 1.
        case 6: // Enemy missed
            if (board.allPlayerShipsSunk()) {
                state = stateP2Win;
                if (isMultiplayer)
                    sendStateChange(state);
                ui.playSound("finale");
                } else
               scheduleAction(1);
            break;
        // Starts replaying the player's marked salvo: the index restarts at the first mark,
        // salvoAnimating is cleared so scrollToCell accepts the new target, and run takes over in
        // stateP1FireSalvo.
        case 8: // Player salvo firing loop starts here
            
            System.out.println("Player Firing salvo!!");
            salvoIndex = 0;
            int firstshotrow = board.getEnemyMarkX(salvoIndex);
            int firstshotcol = board.getEnemyMarkY(salvoIndex);
            salvoAnimating = false;
            focusOwnCell(firstshotrow, firstshotcol);
            state = stateP1FireSalvo;
            if (isMultiplayer)
                sendStateChange(state);
            break;
        // Last shot of the player's salvo. In multiplayer this side reports it has finished and
        // hands the turn over only if the peer has already finished its replay; otherwise
        // onStateChange does so when the peer's message arrives.
        case 9: // Last shot of player salvo
            if (isMultiplayer) {
                state = stateP1SalvoDone;
                sendStateChange(state);

                // Is the game complete?
                if (board.allEnemyShipsSunk()) {
                    state = stateP1Win;
                    sendStateChange(state);
                    ui.playSound("finale");
                    break;
                }

                // Does opponent have a pending animation?
                if (opponentState != stateP2SalvoDone)
                    break;

            } else {
                if (board.allEnemyShipsSunk()) {
                    state = stateP1Win;
                    ui.playSound("finale");
                    break;
                }
            }

            // Reached in single play, or in multiplayer once both replays are done: the fade
            // starts the enemy turn.
            scheduleAction(2);
            break;
        // Starts replaying the enemy salvo marked on your grid, the mirror of case 8 using the
        // enemy scroll.
        case 11: // Enemy salvo firing loop starts here
           
            System.out.println("Enemy Firing salvo!!");
            salvoIndex = 0;
            int enemyfirstshotrow = board.getPlayerMarkX(salvoIndex);
            int enemyfirstshotcol = board.getPlayerMarkY(salvoIndex);
            salvoAnimating = false;
            focusEnemyCell(enemyfirstshotrow, enemyfirstshotcol);
            state = stateP2FireSalvo;
            if (isMultiplayer)
                sendStateChange(state);
            break;
        // Last shot of the enemy salvo; the mirror of case 9, ending with the turn going back to
        // the player through action 1.
        case 12: // Last shot of enemy salvo
            if (isMultiplayer) {
                state = stateP2SalvoDone;
                sendStateChange(state);

                // Is the game complete?
                if (board.allPlayerShipsSunk()) {
                    state = stateP2Win;
                    if (isMultiplayer)
                        sendStateChange(state);
                    ui.playSound("finale");
                    break;
                }

                // Does opponent have a pending animation?
                if (opponentState != stateP1SalvoDone)
                    break;
                } else {                
               if (board.allPlayerShipsSunk()) {
                  state = stateP2Win;
                    if (isMultiplayer)
                        sendStateChange(state);
                    ui.playSound("finale");
                    break;
                }
            }            
            scheduleAction(1);
            break;
        }
    }

    /**
     * The banner reuses the dialog box image as its background, drawn bannerSlide pixels above the
     * bottom of the screen, with the text 23 pixels in and 15 down.
     */
    private void drawBanner(Graphics g) {
        if (bannerStage != 0) {
            // Draw bottom banner
            g.drawImage(ui.canvasImage, bannerX, screenHeight
                    - bannerSlide, Graphics.TOP | Graphics.LEFT);
            ui.smallFont.drawText(g, bannerText, bannerX + 23,
                    screenHeight - bannerSlide + 15);
        }
    }

    /**
     * Starts a 14-frame fade; run applies the action with firstFrame false when 7 frames remain
     * and with true when the fade ends, so the state change happens while the screen is dark.
     */
    private void scheduleAction(int action) {
        fadeFrames = 14;
        this.pendingAction = action;
    }

    /**
     * With firstFrame false, at the fade midpoint, action 1 opens the player turn and action 2
     * sets up the enemy turn. With true, at the fade end, the effect list is emptied and action 2
     * also starts the enemy's aim or declares defeat.
     */
    private void applyAction(int action, boolean firstFrame) {
        if (state == stateDisconnected)
            return;

        if (!firstFrame) {
            switch (action) {
            // Alternate missile
            case 1:
                startPlayerTurn();
                break;
            case 2: // Finally cleared enemy field. proceed to enemy turn
                runEnemyTurn(false);
                break;
            }
        } else {
           // The old vector is dropped and a collection requested before a new empty one is put in
           // place, so finished animations can be reclaimed.
           effects = null;
           System.gc();
           effects = new Vector();
            switch (action) {
            // Alternate missile
            case 2:
                runEnemyTurn(true);
                break;
            }
        }
    }

    /**
     * Draws fadeImage in 4-pixel strips, each strip clipped to itself and the image shifted up by
     * (fadeFrames-1)*4: 52 pixels at 14 frames left, 0 at the last frame, so each frame shows a
     * different band of the image.
     */
    private void drawFade(Graphics g) {
        if (fadeFrames > 0) {
           for (int yo = 0; yo < this.screenHeight; yo += 4) {
               g.setClip(0, yo, this.screenWidth, 4);
               g.drawImage(fadeImage, 0, yo - (fadeFrames - 1) * 4,
                   Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Immediate effect at cell (row y, column x).
     */
    private void addEffect(int y, int x, int type) {
        addDelayedEffect(y, x, type, 0);
    }

    /**
     * y is the row and x the column; the animation is placed 7 pixels up and left of the cell's
     * corner. The image is chosen by the effect kind, with any kind other than explosion or splash
     * falling through to the ground splash.
     */
    private void addDelayedEffect(int y, int x, int type, int delay) {
        if (type == effectExplosion) {
            this.effects.addElement(new Animation(explosionImage, 7,
                    (x * 20) - 7, (y * 20) - 7, delay));
        } else if (type == effectSplash) {
            this.effects.addElement(new Animation(splashImage, 7,
                    (x * 20) - 7, (y * 20) - 7, delay));
        } else { // Splash ground
            this.effects.addElement(new Animation(splashGroundImage,
                    7, (x * 20) - 7, (y * 20) - 7, delay));
        }
    }

    /**
     * Game loop, one frame per pass: fade, effects, salvo scroll, banner, cursors, then a
     * synchronous repaint and a 50 ms sleep. Any exception escaping a frame ends the loop without
     * a message.
     */
    public final void run() {
        try {
            Thread ct = Thread.currentThread();

            // Ends when stopThread clears gameThread or a newer thread replaces it.
            while (gameThread == ct) {
                // The pending action runs twice: at the fade's midpoint and when it reaches 0.
                if (fadeFrames > 0) {
                    --fadeFrames;
                    if (fadeFrames == 7)
                        applyAction(pendingAction, false);
                    else if (fadeFrames == 0)
                        applyAction(pendingAction, true);
                }

                // Also resolves advanced-mode salvo shots as their animations reach frame 0.
                updateEffects();

                // Scroll the board to each shot of a salvo in turn
                if((salvoAnimating) && (state == stateP1FireSalvo)){
                   // Fixed-point scroll, scaled by 100: from 0 toward -80 the step is -800, so
                   // step 3 gives -24 and step 10 gives -80. The clamp below stops any overshoot
                   // past the target.
                   ownBoardOffsetX = (scrollStartX * 100+scrollStep*scrollStepX)/100;
                   if((scrollStepX > 0 && ownBoardOffsetX > scrollTargetX) || (scrollStepX < 0 && ownBoardOffsetX < scrollTargetX)){
                      ownBoardOffsetX = scrollTargetX;
                   }
                   ownBoardOffsetY = (scrollStartY * 100 + scrollStep*scrollStepY)/100;
                   if((scrollStepY > 0 && ownBoardOffsetY > scrollTargetY) || (scrollStepY < 0 && ownBoardOffsetY < scrollTargetY)){
                       ownBoardOffsetY = scrollTargetY;
                   }
                    scrollStep++;
                    
                   // Once the view has arrived on the mark, an effect is added according to the
                   // cell: 0 or above is a ship hit, -2 ground, anything else water.
                   if(ownBoardOffsetX == scrollTargetX && ownBoardOffsetY == scrollTargetY){
                      int shotrow = board.getEnemyMarkX(salvoIndex);
                      int shotcol = board.getEnemyMarkY(salvoIndex);
                      // Draw effect animation
                      int shotstate = board.getEnemyCellState(shotrow, shotcol);
                            if (shotstate >= 0) {             // Ship hit!
                               addEffect(shotrow, shotcol, effectExplosion);
                            } else if (shotstate == -2) {     // Ground hit!
                               addEffect(shotrow, shotcol, effectGroundSplash);
                            } else {                          // Missed!
                               addEffect(shotrow, shotcol, effectSplash);
                               }
                    
                        // Move on to the next mark; when all marks have had their effect, the
                        // finishing banner with action 9 is shown and the view scrolls back to the
                        // player's cursor.
                        salvoIndex++;                    
                        
                        
                        // Update oponent turn indication
                        if(salvoIndex == board.countEnemyMarks() && bannerAction != 9){
                            showBanner("Salvo Fired!!", 9);
                            salvoAnimating = false;
                            focusOwnCell(cursorRow, cursorCol);                   // Salvo finished, return the view to the cursor
                        }
                        else if (salvoIndex < board.countEnemyMarks()){
                            int nextRow = board.getEnemyMarkX(salvoIndex);
                            int nextCol = board.getEnemyMarkY(salvoIndex);
                            // Cleared so scrollToCell accepts the next mark as its new target.
                            salvoAnimating = false;      
                            focusOwnCell(nextRow, nextCol);
                        }
                    }
                    
                }
                else if((salvoAnimating) && (state == stateP2FireSalvo)){
                   // Same scroll and replay for the enemy salvo on your grid, ending with action
                   // 12 and a return to the target cursor.
                   enemyBoardOffsetX = (scrollStartX * 100+scrollStep*scrollStepX)/100;
                   if((scrollStepX > 0 && enemyBoardOffsetX > scrollTargetX) || (scrollStepX < 0 && enemyBoardOffsetX < scrollTargetX)){
                      enemyBoardOffsetX = scrollTargetX;
                   }
                   enemyBoardOffsetY = (scrollStartY * 100 + scrollStep*scrollStepY)/100;
                   if((scrollStepY > 0 && enemyBoardOffsetY > scrollTargetY) || (scrollStepY < 0 && enemyBoardOffsetY < scrollTargetY)){
                       enemyBoardOffsetY = scrollTargetY;
                   }
                    scrollStep++;
                   if(enemyBoardOffsetX == scrollTargetX && enemyBoardOffsetY == scrollTargetY){
                      int shotrow = board.getPlayerMarkX(salvoIndex);
                      int shotcol = board.getPlayerMarkY(salvoIndex);
                      // Draw effect animation
                      int shotstate = board.getPlayerCellState(shotrow, shotcol);
                            if (shotstate >= 0) {
                                // Ship hit!
                               addEffect(shotrow, shotcol, effectExplosion);
                            } else if (shotstate == -2) {
                                // Ground hit!
                               addEffect(shotrow, shotcol, effectGroundSplash);
                            } else {
                                // Missed!
                               addEffect(shotrow, shotcol, effectSplash);
                               }
                    
                        salvoIndex++;                    
                        // Update oponent turn indication
                        if(salvoIndex == board.countPlayerMarks() && bannerAction != 12){
                            showBanner("Salvo Fired!!", 12);
                            salvoAnimating = false;
                            focusEnemyCell(targetRow, targetCol);  // Salvo finished, return the view to the target cursor
                        }
                        else if (salvoIndex < board.countPlayerMarks()){
                            int nextRow = board.getPlayerMarkX(salvoIndex);
                            int nextCol = board.getPlayerMarkY(salvoIndex);
                            salvoAnimating = false;      
                            focusEnemyCell(nextRow, nextCol);
                        }
                    }
                    
                }
                // Banner phases advance here: up 6 pixels a frame to 30, hold 23 frames, down
                // again, and only when it is fully down is its action run.
                if (bannerStage != 0) {
                    if (bannerStage == 1) { // Sliding up
                        bannerSlide += bannerSpeed;
                        if (bannerSlide >= bannerMaxSlide) {
                            bannerSlide = bannerMaxSlide;
                            bannerStage = 2;
                            bannerHoldFrames = 23;
                        }
                    } else if (bannerStage == 3) { // Sliding down
                        bannerSlide -= bannerSpeed;
                        if (bannerSlide <= 0) {
                            advanceTurn(bannerAction);
                            bannerStage = 0;
                        }
                    } else if (bannerStage == 2) { // Holding position
                        --bannerHoldFrames;
                        if (bannerHoldFrames <= 0) {
                            bannerStage = 3;
                        }
                    }
                }

                // Animate cursors
                if ((state == stateP1Target) || (state == stateP1Fire)
                        || (state == stateP2Target)
                        || (state == stateP2Fire)
                        || (state == stateDeployPosition)) {
                    // Cursors move only in targeting, firing and ship positioning. stateP2Fire is
                    // included so that in advanced single play the computer keeps steering to its
                    // next chosen cell while a banner shows.
                    updateCursor();
                }

                // Paint to the screen
                repaint();
                // Waits until the requested paint has been done, so each pass of the loop draws
                // one frame before sleeping.
                serviceRepaints();
                try {
                    // 50 ms plus the frame's own work gives just under 20 frames a second.
                    Thread.sleep(50);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * In advanced mode effect a belongs to mark a of the side being fired at. While frame reads -1
     * the view is steered to that mark; at frame 0 the shot is resolved once, guarded by the hit
     * check, updating counters, shake and vibration. In classic mode shots are resolved before
     * effects are added, so effects only animate.
     */
    private boolean updateEffects() {
        boolean finished = true;
        Animation explosion = null;

        if (this.board.getGameMode() == Scenario.MODE_ADVANCED) {
            for (int a = 0; a < this.effects.size(); ++a) {
                explosion = (Animation) this.effects.elementAt(a);
                explosion.advance();

                // Player's turn
                if (state == stateP1FireSalvo) {
                    // The player's salvo hits enemy marks; any other state is treated as the
                    // enemy's salvo on your grid below.
                    int row = board.getEnemyMarkX(a);
                    int col = board.getEnemyMarkY(a);

                    // Keeps the view heading for this mark.
                    if(explosion.frame == -1){
                        focusOwnCell(row, col);
                    }
                    // Check the frame of animation
                    else if (explosion.frame == 0
                            && !board.isEnemyCellHit(row, col)) {
                        // The cell-hit check above keeps a shot from being counted twice while the
                        // animation stays on frame 0.
                        int hit = board.shootEnemyCell(row, col);
                        ++shotsFired;
                        // Were you hit?
                        if (hit >= 0) {
                            ++shotsHit;
                            hitFlashFrames = 8;
                            midlet.vibrateIfEnabled();
                        }
                    }

                    else if (!explosion.finished)
                        finished = false;
                }
                // Enemy's turn
                else {
                    int row = board.getPlayerMarkX(a);
                    int col = board.getPlayerMarkY(a);
                    
                    if(explosion.frame == -1){
                        focusEnemyCell(row, col);
                    }
                    // Check the frame
                    else if (explosion.frame == 0
                            && !board.isPlayerCellHit(row, col)) {
                        int hit = board.shootPlayerCell(row, col);
                        ++enemyShotsFired;
                        // Were you hit?
                        if (hit >= 0) {
                            ++enemyShotsHit;
                            hitFlashFrames = 8;
                            midlet.vibrateIfEnabled();
                        }
                    }

                    else if (!explosion.finished)
                        finished = false;
                }
            }
          } else {
            // Classic mode: just advance each animation and note whether any is still running.
            for (int i = 0; i < this.effects.size(); ++i) {
                explosion = (Animation) this.effects.elementAt(i);
                explosion.advance();

                if (!explosion.finished) {
                   finished = false;
                }
            }
            }

        return finished;
        }

    /**
     * Does nothing while a loop thread is already recorded, so repeated show events do not start a
     * second loop.
     */
    public final void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        }

    /**
     * The loop notices on its next check and exits.
     */
    private void stopThread() {
        this.gameThread = null;
    }

    /**
     * The platform calls this when the canvas becomes visible, so the loop runs only while the
     * canvas is on screen.
     */
    public final void showNotify() {
        startThread();
    }

    /**
     * Called when the canvas is hidden; the loop stops and restarts on the next showNotify.
     */
    public final void hideNotify() {
        stopThread();
    }

    /**
     * Resolves a shot on your own grid at the target cursor, whether the computer aimed it or the
     * peer's fire message triggered it. Advanced mode only marks the cell and counts down the
     * salvo; classic mode fires at once and picks the result banner.
     */
    private void lockTarget() {
        if (board.getGameMode() == Scenario.MODE_ADVANCED) {
            // Do we have shots left, and are we over an enemy?
            if ((shotsLeft > 0) && board.markPlayerCell(targetRow, targetCol)) {
                shotsLeft--;
                if (shotsLeft == 0) {
                    ui.playSound("salvo_strike");
                    // Last mark placed: banner action 11 starts the enemy salvo replay.
                    showBanner("Preparing Salvo ...", 11);
                } else {
                   // The next target is chosen straight away, so updateCursor steers there while
                   // the banner is still showing.
                   target.chooseTarget();
                    if (shotsLeft == 1)
                        showBanner(shotsLeft + " shot remaining", 10);
                    else
                        showBanner(shotsLeft + " shots remaining", 10);
                }
            }
        } else {
            System.out.println("Target Locked");
            // Stops the computer's steering until the next enemy shot starts it again.
            this.moveStage = 0;

            ++enemyShotsFired;
            int hit = board.shootPlayerCell(targetRow, targetCol);
            Ship ship = this.board.getPlayerShip(hit);

            // Were you hit?
            if (hit >= 0) {
                System.out.println("+ Hit Ship!!!");

                ++enemyShotsHit;
                hitFlashFrames = 8;
                midlet.vibrateIfEnabled();

                // Disintegrate ship
                if (ship.isSunk()) {
                    System.out.println("+ Destroyed " + ship.getName());

                    // After a sinking the planner is reset so its next search starts afresh.
                    target.reset();
                    ui.playSound("explosion");
                    if (ship.isRecon()) {
                        showBanner("Unit Destroyed!!", 5);
                        addEffect(targetRow, targetCol, effectExplosion);
                    } else {
                        showBanner("Ship Destroyed!!", 5);
                        addEffect(targetRow, targetCol, effectExplosion);
                    }
                }
                // Just hit, not sunk
                else {
                    ui.playSound("hit");
                    showBanner("Ship Hit!!", 5);
                    addEffect(targetRow, targetCol, effectExplosion);
                }
            }
            // You missed
            else {
                System.out.println("+ Missed");
                // A cell state of -1 is open water; any other miss is treated as ground.
                if (board.getPlayerCellState(targetRow, targetCol) == -1) {
                    ui.playSound("splash");
                    addEffect(targetRow, targetCol, effectSplash);
                } else {
                    ui.playSound("thump");
                    addEffect(targetRow, targetCol, effectGroundSplash);
                }

                if (altMissPending)
                    showBanner("Enemy Missed", 5);
                else
                    showBanner("Enemy Missed", 6);
            }
        }

        // Both modes end in enemy fire, which keeps the target image shown while the banner plays.
        state = stateP2Fire;
    }

    /**
     * Fires at the player's cursor. Advanced mode marks an enemy cell and counts down; when
     * shotsLeft reaches 0 the banner's action 8 starts the salvo replay. Classic mode shoots at
     * once, updates counters and shake, plays a sound and shows a hit, sunk or miss banner.
     */
    private void fireShot() {
        if (board.getGameMode() == Scenario.MODE_ADVANCED) {
            // Do we have shots left, and are we over an enemy?
            if ((shotsLeft > 0) && board.markEnemyCell(cursorRow, cursorCol)) {
                shotsLeft--;
                // The peer treats this state as fire and calls lockTarget at its copy of this
                // cursor, so each mark or shot is repeated on its grid.
                if (isMultiplayer)
                    sendStateChange(stateP1Fire);

                if (shotsLeft == 0) {
                    // Last shot of the salvo: action 8 begins the replay once the banner clears.
                    showBanner("Preparing salvo ...", 8);
                    System.out.println("### Milo: L1459... playing sound");
                    ui.playSound("salvo_strike");
                } else if (shotsLeft == 1)
                    showBanner(shotsLeft + " shot remaining", 7);
                else
                    showBanner(shotsLeft + " shots remaining", 7);
            }
        } else {
            ++shotsFired;
            int hit = board.shootEnemyCell(cursorRow, cursorCol);
            // A result of 0 or above is the index of the enemy ship that was hit.
            if (hit >= 0) {
                Ship ship = board.getEnemyShip(hit);

                System.out.println("Yay! Hit a " + ship.getName() + "");
                ++shotsHit;
                hitFlashFrames = 8;
                midlet.vibrateIfEnabled();

                // Disintegrate ship
                if (ship.isSunk()) {
                    ui.playSound("explosion");
                    System.out.println("Yay! " + ship.getName() + " destroyed!!");
                    showBanner(ship.getName() + " Destroyed!!", 3);
                    addEffect(cursorRow, cursorCol, effectExplosion);
                }

                // Just hit, not sunk
                else {
                    ui.playSound("hit");
                    showBanner(hitMessages[randomIndex(hitMessages.length)],
                            3);
                    addEffect(cursorRow, cursorCol, effectExplosion);
                }
            } else {
                // Here only -2 counts as ground; any other miss is a water splash.
                if (board.getEnemyCellState(cursorRow, cursorCol) == -2) {
                    ui.playSound("thump");
                    addEffect(cursorRow, cursorCol, effectGroundSplash);
                } else {
                    ui.playSound("splash");
                    addEffect(cursorRow, cursorCol, effectSplash);
                }
                System.out.println("MISS!");
                showBanner(missMessages[randomIndex(missMessages.length)],
                        4);
            }

            // The fire state is reported to the peer; sendStateChange returns at once in single
            // play.
            state = stateP1Fire;
            sendStateChange(state);
        }
    }

    /**
     * First steers the computer's target cursor, then glides whichever cursor moveStage selects.
     * The computer moves along rows first, then columns, one cell per 4 frames: from (0,0) to
     * (2,3) it moves rows for 8 frames and columns for 12, then locks on the 21st frame.
     */
    private void updateCursor() {
        // Steer the computer's target cursor towards its chosen cell
        if ((moveStage == 2) && !isMultiplayer && (targetMoveProgress >= 20)) {
            targetDy = 0;
            targetDx = 0;
            // On the target cell the shot is resolved instead of moving.
            if ((targetRow == target.targetX) && (targetCol == target.targetY)) {
               lockTarget();
            } else {
                // The row difference is closed before the column one.
                if (targetRow < target.targetX) {
                    targetDx = 0;
                    targetDy = 5;
                } else if (targetRow > target.targetX) {
                    targetDx = 0;
                    targetDy = -5;
                } else if (targetCol < target.targetY) {
                    targetDx = 5;
                    targetDy = 0;
                } else if (targetCol > target.targetY) {
                    targetDx = -5;
                    targetDy = 0;
                }

                targetMoveProgress = 0;
                moveStage = 2;
            }
        }

        // Player move the cursor around its own board
        if (moveStage == 1) {
            // The player cursor glides 5 pixels a frame while the board is recentred on it.
            cursorPixelX += moveDx;
            cursorPixelY += moveDy;
            moveProgress += Math.abs(moveDx) + Math.abs(moveDy);

            centerOwnBoard(cursorPixelX, cursorPixelY);
            // A full cell travelled: the step is committed to row and column and the pixels are
            // snapped back onto the grid.
            if (moveProgress >= 20) {
                if (moveDy > 0)
                    ++cursorRow;
                else if (moveDy < 0)
                    --cursorRow;

                if (moveDx > 0)
                    ++cursorCol;
                else if (moveDx < 0)
                    --cursorCol;

                // In multiplayer each committed step is sent outside deployment, so the peer's
                // target cursor follows; deployment moves are not sent.
                if (isMultiplayer && state != stateDeployPosition)
                    sendCursorPosition();
                // Peg pixels
                cursorPixelX = cursorCol * 20;
                cursorPixelY = cursorRow * 20;

                // The glide stops at the board's edge in the direction of travel or once the key
                // has been released; otherwise it carries on into the next cell.
                if ((moveDx > 0 && cursorCol == 11)
                        || (moveDx < 0 && cursorCol == 0)
                        || (moveDy > 0 && cursorRow == 13)
                        || (moveDy < 0 && cursorRow == 0) || !keyMoving) {
                    moveStage = 0;
                } else
                    moveProgress = 0;
                }
            }
        // Move the cursor into the enemy range
        else if (moveStage == 2 && !isMultiplayer) {
            // The computer's cursor glide, which the enemy board offset follows.
            this.targetPixelX += this.targetDx;
            this.targetPixelY += this.targetDy;
            this.targetMoveProgress += Math.abs(this.targetDx)
                    + Math.abs(this.targetDy);

            this.centerEnemyBoard(this.targetPixelX, this.targetPixelY);
            if (this.targetMoveProgress >= 20) {
                if (this.targetDy > 0)
                    ++this.targetRow;
                else if (this.targetDy < 0)
                    --this.targetRow;

                if (this.targetDx > 0)
                    ++this.targetCol;
                else if (this.targetDx < 0)
                    --this.targetCol;

                // Peg pixels
                this.targetPixelX = this.targetCol * 20;
                this.targetPixelY = this.targetRow * 20;
            }
        }
        }

    /**
     * Converts a cell to board pixels (column to x, row to y) and scrolls the enemy-turn view
     * there.
     */
    private void focusEnemyCell(int row, int col) {
       scrollToCell(col*20, row*20, false);
    }

    /**
     * As focusEnemyCell, but scrolls the view used on the player's turn.
     */
    private void focusOwnCell(int row, int col) {
       scrollToCell(col*20, row*20, true);
    }

    /**
     * Fixed-point scroll state read by run: start and target offsets in pixels, per-frame steps
     * scaled by 100, and the number of frames taken so far.
     */
    public int scrollStartX, scrollStartY, scrollTargetX, scrollTargetY,
    scrollStepX, scrollStepY, scrollStep;
    /**
     * Plans a ten-step scroll that centres a pixel position, clamped so the board's far edges do
     * not move inside the margins. On a 176-pixel-wide screen, column 10 (x 200) gives -200 + 88 -
     * 5 = -117, which is raised to -240 + 176 - 10 = -74 so the right edge stays 5 pixels from the
     * screen edge.
     */
    private void scrollToCell(int x, int y, boolean own) {
       if (!salvoAnimating) {
          scrollStep = 0;         
          salvoAnimating = true;
          scrollStartX = own ? ownBoardOffsetX : enemyBoardOffsetX;
          scrollStartY = own ? ownBoardOffsetY : enemyBoardOffsetY;
          scrollTargetX = -x + this.screenWidth / 2 - this.boardMarginX;
          // The same right and bottom clamps as centerOwnBoard, followed by a cap at zero so the
          // top-left corner is not passed.
          if ((scrollTargetX + 240) < (this.screenWidth - boardMarginX * 2)) {
              scrollTargetX = -240 + this.screenWidth - this.boardMarginX * 2;
          }
          scrollTargetY = -y + this.screenHeight / 2 - this.boardMarginY;
          if ((scrollTargetY + 280) < (this.screenHeight - boardMarginY * 2)) {
              scrollTargetY = -280 + this.screenHeight - this.boardMarginY  * 2;
          }
          if(scrollTargetX > 0){
             scrollTargetX = 0;
          }
          if(scrollTargetY > 0){
             scrollTargetY = 0;
          }
          // Each frame moves a tenth of the distance, kept times 100 so the integer division loses
          // nothing.
          scrollStepX = (scrollTargetX - scrollStartX)*100 / 10; // 10 frames to scroll to target
          scrollStepY = (scrollTargetY - scrollStartY)*100 / 10; // 10 frames to scroll to target
       }
      }
      
    /**
     * Centres the enemy-turn view on a pixel position at once, clamped like scrollToCell: a 240 by
     * 280 board does not scroll past its far edges or past zero.
     */
    private void centerEnemyBoard(int x, int y) {
        // Peg view to target
        int halfScreenWidth = this.screenWidth / 2;
        int halfScreenHeight = this.screenHeight / 2;

        this.enemyBoardOffsetX = -x + halfScreenWidth - this.boardMarginX;
        if ((this.enemyBoardOffsetX + 240) < (this.screenWidth - this.boardMarginX * 2))
            this.enemyBoardOffsetX = -240 + this.screenWidth - this.boardMarginX * 2;

        this.enemyBoardOffsetY = -y + halfScreenHeight - this.boardMarginY;
        if ((this.enemyBoardOffsetY + 280) < (this.screenHeight - this.boardMarginY * 2))
            this.enemyBoardOffsetY = -280 + this.screenHeight - this.boardMarginY  * 2;

        if (this.enemyBoardOffsetX > 0)
            this.enemyBoardOffsetX = 0;

        if (this.enemyBoardOffsetY > 0)
            this.enemyBoardOffsetY = 0;
        }

    /**
     * Centres the player's view on a pixel position. During deployment the focus point is 20
     * pixels inside the margins instead of the screen centre, so the board scrolls only as far as
     * needed: a cursor at x 120 gives -120 + 25 - 5 = -100, raised to -74 on a 176-pixel screen.
     */
    private void centerOwnBoard(int x, int y) {
        // Calculate origin offset
        int halfScreenWidth = this.screenWidth / 2;
        int halfScreenHeight = this.screenHeight / 2;

        // In deployment mode the board stays near its top-left corner
        if (state == stateDeployInfo || state == stateDeployPosition) {
            halfScreenWidth = this.boardMarginX + 20;
            halfScreenHeight = this.boardMarginY + 20;
        }

        this.ownBoardOffsetX = -x + halfScreenWidth - this.boardMarginX;
        if ((this.ownBoardOffsetX + 240) < (this.screenWidth - this.boardMarginX * 2))
            this.ownBoardOffsetX = -240 + this.screenWidth - this.boardMarginX * 2;

        this.ownBoardOffsetY = -y + halfScreenHeight - this.boardMarginY;
        if ((this.ownBoardOffsetY + 280) < (this.screenHeight - this.boardMarginY * 2))
            this.ownBoardOffsetY = -280 + this.screenHeight - this.boardMarginY  * 2;

        if (this.ownBoardOffsetX > 0)
            this.ownBoardOffsetX = 0;

        if (this.ownBoardOffsetY > 0)
            this.ownBoardOffsetY = 0;
        }
   
   /**
    * Set when a move key starts a glide and cleared on release or another key; updateCursor keeps
    * moving cell after cell only while it is true.
    */
   public boolean keyMoving = false;

   private Random random = new Random();
    /**
     * -6 and -7 are the left and right soft key codes. The left key leaves or prompts to leave;
     * the right key performs the current screen's main action. Other keys are mapped to game
     * actions for scrolling, moving the cursor, rotating or firing.
     */
    public final void keyPressed(int e) {
        // In multiplayer the left key toggles the leave prompt; in single play it stops the loop
        // and leaves at once.
        if (e == -6) { // Left soft key
            if (isMultiplayer) {
                if (state == statePromptLeave) {
                    state = stateBeforePrompt;
                } else {
                    stateBeforePrompt = state;
                    state = statePromptLeave;
                }
            } else {
                this.stopThread();
                // The argument is true while the game is still undecided.
                midlet.leaveBattle(state != stateP2Win && state != stateP1Win);
            }

            return;
        } else if (e == -7) { // Right soft key
            // Right key: closes statistics, opens them while aiming with no banner, confirms
            // leaving, starts deployment, leaves the briefing, advances deployment or starts the
            // battle.
            if (state == stateShipStats) {
                state = previousState;
            } else if (state == stateP1Target && this.bannerStage == 0) {
                this.showEnemyStats = true;
                this.previousState = this.state;
                this.state = stateShipStats;
            } else if (state == statePromptLeave) {
                // Confirming the leave prompt drops the link before leaving the battle.
                midlet.bluetoothLink.disconnect();
                midlet.leaveBattle(false);
            } else if (state == stateInstructions) {
               // Deployment begins with ship 0, vertical, on its briefing screen.
               state = stateDeployInfo;
               deployIndex = 0;
               deployOrientation = 0;
               deployingShip = board.getPlayerShip(deployIndex);
               deployingShip.setOrientation(deployOrientation);
            } else if (state == stateScenarioBriefing) {
               textScrollOffset = 0;
               if (briefingFromGame) {
                  state = stateDeployed;
               } else {
                  state = stateInstructions;
               }
            } else if (state == stateDeployPosition || state == stateDeployInfo) {
               // Two presses per ship: the first moves from the briefing to positioning, the
               // second places the ship if it fits. The banner's action then moves to the next
               // ship (1) or finishes deployment (2).
               if (state == stateDeployInfo)
                   state = stateDeployPosition;
               else if (board.tryPlacePlayerShip(deployIndex, cursorRow, cursorCol, deployOrientation)) {
                  board.placePlayerShip(deployIndex, cursorRow, cursorCol, deployOrientation);
                   if ((deployIndex + 1) == board.getPlayerShipCount()){
                       showBanner("Unit Deployed", 2 /*Deploy Complete*/);
                   }
                   else{
                       showBanner("Ship Deployed", 1 /*Next Ship*/);
                   }
               }
            } else if (state == stateDeployed) {
               // Prints both grids to the console before the battle starts.
               board.printGrids();
                if (isMultiplayer && opponentState == stateDeployed) {
                    // Either device may press: the host always takes the first turn and the other
                    // device enters the enemy turn, and the state it sends moves the peer, still
                    // waiting in deployed, into the matching turn through onStateChange.
                    if (isHost) {
                        startPlayerTurn();
                        this.resetMotion(1);
                        state = stateP1Target;
                        opponentState = stateP2Target;
                        sendStateChange(state);
                    } else {
                        runEnemyTurn(false);
                        state = stateP2Target;
                        opponentState = stateP1Target;
                        sendStateChange(state);
                    }
                } else if (!isMultiplayer) {
                   this.resetMotion(1);
                    startPlayerTurn();
                }
                return;
            }
            return;
        } else if (state == stateDeployInfo || state == stateDeployed
                || (state == stateDeployPosition && bannerStage != 0)) {
            // Ignores other keys on the briefing and deployed screens, and while a placement
            // banner runs, so the ship just placed cannot be moved.
            return;
        }

        // Convert key into game action
        int ga = getGameAction(e);

        // Left or right switches the statistics between the enemy fleet and your own.
        if (state == stateShipStats) {
            if ((e == Canvas.KEY_NUM4) || (ga == Canvas.LEFT)
                    || (e == Canvas.KEY_NUM6) || (ga == Canvas.RIGHT)) {
                showEnemyStats = !showEnemyStats;
                repaint();
            }
        } else if (state == stateScenarioBriefing) {
            if ((e == Canvas.KEY_NUM2) || (ga == Canvas.UP)) {
                if (textScrollOffset > 0)
                    --textScrollOffset;
            } else if ((e == Canvas.KEY_NUM8) || (ga == Canvas.DOWN)) {
                // Scrolling down stops once the last line fits, as drawWrappedText clears
                // textOverflowed.
                if (textOverflowed)
                    ++textScrollOffset;
            }
        } else if (state == stateDeployPosition || state == stateP1Target || (state == stateP1Fire && bannerAction == 3)) {
            // Movement also works in classic player fire while the hit banner (action 3) shows, so
            // the player can aim and fire the follow-up shot early.
            if ((e == Canvas.KEY_NUM2) || (ga == Canvas.UP)) {
                // A move starts only when the cursor is idle and not already on the edge it would
                // leave.
                if (moveStage == 0 && cursorRow > 0) {
                    moveDx = 0;
                    moveDy = -5;
                    moveProgress = 0;
                    moveStage = 1;
                    keyMoving = true;
                }
            } else if ((e == Canvas.KEY_NUM6) || (ga == Canvas.RIGHT)) {
                if (moveStage == 0 && cursorCol < 11) {
                    moveDx = 5;
                    moveDy = 0;
                    moveProgress = 0;
                    moveStage = 1;
                    keyMoving = true;
                }
            } else if ((e == Canvas.KEY_NUM8) || (ga == Canvas.DOWN)) {
                if (moveStage == 0 && cursorRow < 13) {
                    moveDx = 0;
                    moveDy = 5;
                    moveProgress = 0;
                    moveStage = 1;
                    keyMoving = true;
                }
            } else if ((e == Canvas.KEY_NUM4) || (ga == Canvas.LEFT)) {
                if (moveStage == 0 && cursorCol > 0) {
                    moveDx = -5;
                    moveDy = 0;
                    moveProgress = 0;
                    moveStage = 1;
                    keyMoving = true;
                }
            } else if ((e == Canvas.KEY_NUM5) || (ga == Canvas.FIRE)) {
                if ((state == stateDeployPosition)) {
                    // While positioning, fire rotates the ship between vertical and horizontal.
                    deployOrientation = deployOrientation == 0 ? 1 : 0;
                    deployingShip.setOrientation(deployOrientation);
                } else if (state == stateP1Target || (state == stateP1Fire && bannerAction == 3)) {
                    // Cells already hit cannot be fired at again.
                    if (!board.isEnemyCellHit(cursorRow, cursorCol)) {
                        fireShot();
                    }
                }
            } else {
                // Any other key stops a glide at the next cell boundary.
                keyMoving = false;
            }
        }
    }

    /**
     * Releasing any key ends a glide at the next cell boundary.
     */
    public final void keyReleased(int e) {
        keyMoving = false;
    }

    // ----------------------------------------------------------------------
    // * Multiplayer Functionality
    // * ----------------------------------------------------------------------

    public final void startMultiplayer(boolean host) {
        // Marks the game as multiplayer and clears the ready flag before the shared reset; host
        // decides who shoots first.
        isMultiplayer = true;
        readySent = false;
        this.isHost = host;
        startGame(true, false);
        }

    /**
     * Once set, advanceTurn and applyAction return at once, so no further transitions run.
     */
    public final void showDisconnected() {
        state = stateDisconnected;
    }

    /**
     * Sends a state change as two big-endian ints, command 1 then the state, 8 bytes in all;
     * nothing is sent in single play.
     */
    private void sendStateChange(int newState) {
        if (!isMultiplayer)
            return;

        System.out.println("\nbtSendStateChange(" + stateNames[newState] + ")");
        System.out.println("      My State=" + stateNames[state]);
        System.out.println("Opponent State=" + stateNames[opponentState]);

        // Turn the integer values into bytes
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            dos.writeInt(1);
            dos.writeInt(newState);
        } catch (Exception e) {
            System.out.println("btSendStateChange: " + e.toString());
        }

        this.sendBytes(bos.toByteArray());
    }

    /**
     * Command 2, then the length of the serialised fleet, then its bytes; the peer loads them as
     * its enemy ships.
     */
    private void sendShipPositions() {
        if (!isMultiplayer)
            return;

        System.out.println("btSendShipPositions()");

        // Turn the integer values into bytes
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            dos.writeInt(2);

            // Get the placement of the player's ships
            byte[] shipData = board.serializePlayerShips();
            dos.writeInt(shipData.length);
            dos.write(shipData);

        } catch (Exception e) {
            System.out.println("btSendShipPositions: " + e.toString());
        }

        this.sendBytes(bos.toByteArray());
    }

    /**
     * Command 3 with row and column, 12 bytes; the peer uses them as its target cursor.
     */
    private void sendCursorPosition() {
        if (!isMultiplayer)
            return;

        System.out.println("btSendCursorPosition(" + this.cursorRow + ","
                + this.cursorCol + ")");

        // Turn the integer values into bytes
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            dos.writeInt(3);
            dos.writeInt(this.cursorRow);
            dos.writeInt(this.cursorCol);
        } catch (Exception e) {
            System.out.println("btSendCursorPosition: " + e.toString());
        }

        sendBytes(bos.toByteArray());
        }

    /**
     * Queues the bytes on the link; nothing is sent in single play.
     */
    private void sendBytes(byte[] buffer) {
        if (!isMultiplayer)
            return;
        midlet.bluetoothLink.queueData(buffer);
    }


    /**
     * Decodes one or more messages from a buffer, tracking the bytes left: a state message
     * followed by a cursor message is 8 + 12 = 20 bytes, leaving 0. Invalid states, out-of-grid
     * cursors and bad fleet lengths are dropped, and any read error is logged and ends processing
     * of the buffer.
     */
    public final void onDataReceived(byte[] buffer) {
        // Read in the opponent's cursor position
        DataInputStream uis = new DataInputStream(new ByteArrayInputStream(
                buffer));

        int read = buffer.length;

        try {
            // Each message starts with a 4-byte command.
            while (read > 0) {
                int command = uis.readInt();
                read -= 4;

                switch (command) {
                // Game state change
                case 1:
                    int newState = uis.readInt();
                    read -= 4;
                    // Only known state numbers reach onStateChange.
                    if (newState >= 0 && newState < stateNames.length)
                        onStateChange(newState);
                    break;

                // Enemy ship positions
                case 2:
                    // We've reached deployed as soon as we know the enemy ships.
                    onStateChange(stateDeployed);

                    // Reset the enemy's battleship grid
                    board.resetEnemyGrid();

                    // Load the enemy ship placement
                    int shipLen = uis.readInt();
                    read -= 4;

                    // The fleet length must fit in the bytes still left in the buffer.
                    if (shipLen < 0 || shipLen > read)
                        throw new IOException("Invalid ship data length: " + shipLen);

                    byte[] data = new byte[shipLen];
                    read -= uis.read(data);

                    board.loadEnemyShips(data);
                    break;

                // Opponent's cursor position
                case 3:
                    int row = uis.readInt();
                    read -= 4;
                    int col = uis.readInt();
                    read -= 4;

                    // Rows outside 0-13 or columns outside 0-11 are ignored.
                    if (row < 0 || row > 13 || col < 0 || col > 11)
                        break;

                    targetRow = row;
                    targetCol = col;

                    targetPixelX = targetCol * 20;
                    targetPixelY = targetRow * 20;

                    // Peg pixels
                    int halfScreenWidth = this.screenWidth / 2;
                    int halfScreenHeight = this.screenHeight / 2;

                    // The view scrolls only once the cursor reaches half a screen in. On a
                    // 176-pixel screen, column 5 (x 100) gives -100 + 88 - 5 = -17; column 4 (x
                    // 80) does not pass the check and the reset below keeps the offset at 0.
                    if (this.targetPixelX + this.boardMarginX >= halfScreenWidth) {
                        this.enemyBoardOffsetX = -this.targetPixelX
                        + halfScreenWidth - this.boardMarginX;
                        if ((this.enemyBoardOffsetX + 240) < (this.screenWidth - this.boardMarginX * 2))
                            this.enemyBoardOffsetX = -240 + this.screenWidth
                            - this.boardMarginX * 2;
                    }

                    if (this.targetPixelY + this.boardMarginY >= halfScreenHeight) {
                        this.enemyBoardOffsetY = -this.targetPixelY
                        + halfScreenHeight - this.boardMarginY;
                        if ((this.enemyBoardOffsetY + 280) < (this.screenHeight - this.boardMarginY * 2))
                            this.enemyBoardOffsetY = -280 + this.screenHeight
                            - this.boardMarginY * 2;
                    }

                    // Near the top-left corner the view rests at zero, which also covers cells the
                    // first check skipped.
                    if (this.targetPixelX < halfScreenWidth) {
                        this.enemyBoardOffsetX = 0;
                    }

                    if (this.targetPixelY < halfScreenHeight) {
                        this.enemyBoardOffsetY = 0;
                    }

                    break;
                }
            }
        } catch (Exception e) {
            System.out.println("btGotData: " + e.toString());
        }
    }

    /**
     * Stores the peer's state first, so every check below sees the new value, then reacts to it:
     * the deployment handshake, the start of the battle, salvo synchronisation and the opponent's
     * fire.
     */
    private void onStateChange(int newState) {
        opponentState = newState;

        System.out.println("\nbtGotStateChange(" + stateNames[newState] + ")");
        System.out.println("      My State=" + stateNames[state]);
        System.out.println("Opponent State=" + stateNames[opponentState]);

        // While deployed, the first deployed report from the peer is echoed once so both sides
        // know the other is ready; a targeting report from the peer starts the opposite turn here.
        if (state == stateDeployed) {
            if (newState == stateDeployed && !readySent) {
                sendStateChange(stateDeployed);
                readySent = true;
            } else if (opponentState == stateP1Target) {
                runEnemyTurn(false);
                state = this.stateP2Target;
                sendStateChange(state);
            } else if (opponentState == stateP2Target) {
                startPlayerTurn();
                resetMotion(1);
                state = this.stateP1Target;
                sendStateChange(state);
            }
        }

        // Both replays are finished: whichever side finishes last triggers the turn change here,
        // or in advanceTurn cases 9 and 12 when the peer finished first.
        if (newState == stateP2SalvoDone && state == stateP1SalvoDone) {
            if (board.allEnemyShipsSunk()) {
                state = stateP1Win;
                sendStateChange(state);
                ui.playSound("finale");
            } else
                scheduleAction(2);
        }

        else if (newState == stateP1SalvoDone && state == stateP2SalvoDone) {
            if (board.allPlayerShipsSunk()) {
                state = stateP2Win;
                sendStateChange(state);
                ui.playSound("finale");
            } else
                scheduleAction(1);
        }

        // The peer fired, so the shot is resolved at the mirrored target cursor on your grid.
        if (opponentState == stateP1Fire) {
            // The opponent has fired; resolve the shot on this side
            lockTarget();
        }
        }

    /**
     * Gives an index from 0 to size-1; the remainder keeps the magnitude below size before abs, so
     * a raw value of -7 with size 6 gives 1. A size of 0 returns 0.
     */
    private int randomIndex(int size) {
        if (size == 0) {
            System.out.println("Sanity check " + size);
            return 0;
        }
        return Math.abs(this.random.nextInt() % size);
    }   
}
