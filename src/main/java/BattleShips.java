/*
 * Runs the game's screen flow. startApp shows a splash once, endSplash swaps in the loading screen
 * and starts run on a new thread, and run builds the assets, the Bluetooth link and four canvases
 * before showing the title board. Menus are implicit Lists rebuilt on each visit, and
 * commandAction dispatches on the selected item's label text, so a label doubles as its command.
 * Single player picks a scenario resource and deploys it, while multiplayer goes through the
 * Bluetooth screen, where onBluetoothEvent turns link event codes into screen states. The
 * gameType, scenario and resumable fields carry choices from one menu or event to the next.
 */
import javax.bluetooth.DiscoveryListener;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The Sea Command MIDlet. Shows the splash, loading and title screens and
 * the menus, and joins the battle, help and Bluetooth screens together.
 */
public final class BattleShips extends MIDlet implements CommandListener, Runnable {

    /**
     * Resource paths handed to Scenario. The mission one is used only for the Scenario Game; the
     * classic one serves the other single player games and every multiplayer board.
     */
    private static final String CLASSIC_SCENARIO = "/scenarios/classic.txt";
    private static final String MISSION_SCENARIO = "/scenarios/mission.txt";

    /**
     * Stays null until run creates it, so it must not be used before run has reached that step.
     */
    public BluetoothLink bluetoothLink = null;

    /**
     * Set once by startApp. The null check there keeps a later startApp call from building
     * everything again.
     */
    private Display display = null;
    private GameAssets assets = null;
    private LoadingScreen loadingScreen = null;
    private BoardCanvas boardCanvas = null;
    private HelpCanvas helpCanvas = null;
    private BluetoothCanvas bluetoothCanvas = null;
    private BattleCanvas battleCanvas = null;
    /**
     * The board of the current battle. It is replaced by startSinglePlayer and by join events 102
     * and 104, and startDeployment reads it, so a multiplayer deployment needs one of those events
     * first.
     */
    private Scenario scenario = null;

    /**
     * Added only to submenus. commandAction treats it as a return to the main menu from any depth.
     */
    private Command backCommand = new Command("Back", Command.BACK, 1);
    private boolean loading = false;        // the splash has moved on
    /**
     * Set by leaveBattle and cleared when a multiplayer board is made. While it is true, the main
     * menu gets a Continue item at the top.
     */
    private boolean resumable = false;      // the battle can be continued
    /**
     * Keeps the chosen game while the deployment menu is shown, because that menu's items don't
     * name it. The empty start matches none of the labels, so startSinglePlayer would treat it as
     * a classic game.
     */
    private String gameType = "";           // the single player game picked

    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
            assets = new GameAssets();
            loadingScreen = new LoadingScreen(assets);
            // The splash takes the loading screen's width and height. endSplash is the call it
            // makes when it ends.
            SplashScreen splash = new SplashScreen(this, 3000,
                    loadingScreen.getWidth(), loadingScreen.getHeight());
            splash.loadImages();
            display.setCurrent(splash);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    /**
     * Called by the splash screen when its time is up or a key is pressed:
     * shows the loading screen while the assets load, then the title.
     */
    public final synchronized void endSplash() {
        // The flag makes this run only once, even if both the splash's timer and a key press call
        // it. Being synchronized, two callers can't both see it false.
        if (!loading) {
            loading = true;
            display.setCurrent(loadingScreen);
            // Loading runs on its own thread so the display can keep showing the loading screen,
            // and run ends by showing the board canvas.
            new Thread(this).start();
        }
    }

    /**
     * Loads the assets and the screens off the UI thread.
     */
    public final void run() {
        // Every canvas below is built with these same sizes.
        int width = loadingScreen.getWidth();
        int height = loadingScreen.getHeight();

        // The assets load first because every canvas below is given them. The link is made before
        // the Bluetooth canvas, which takes it.
        assets.loadAssets();
        bluetoothLink = new BluetoothLink(this);
        boardCanvas = new BoardCanvas(this, assets, width, height);
        boardCanvas.loadImages();
        helpCanvas = new HelpCanvas(this, assets);
        helpCanvas.loadImages();
        bluetoothCanvas = new BluetoothCanvas(this, assets, bluetoothLink, width, height);
        bluetoothCanvas.loadImages();
        battleCanvas = new BattleCanvas(this, assets, width, height);
        battleCanvas.loadImages();
        // The title is shown only after every canvas exists, so the menus reached from it can use
        // any of them.
        display.setCurrent(boardCanvas);
    }

    //----------------------------------------------------- menus
    public final void startGame() {
        showMainMenu();
    }

    public final void showMainMenu() {
        // Items are New Game, Help, the sound label and Exit. The sound label shows the current
        // setting, and commandAction matches it by prefix, so either form toggles.
        List menu = showMenu("Sea Command", new String[] {"New Game", "Help",
                assets.soundOn ? "Sound On" : "Sound Off", "Exit"}, false);
        // Inserting at index 0 shifts the other items down by one. commandAction matches by label,
        // not by index, so the shift is harmless.
        if (resumable)
            menu.insert(0, "Continue", null);
    }

    public final void resumeMenu() {
        // Drops any Bluetooth connection before the menu appears.
        bluetoothLink.disconnect();
        showMainMenu();
    }

    public final void leaveBattle(boolean resumable) {
        // Decides whether Continue is offered. false removes it from this and later main menus
        // until leaveBattle(true) is called again.
        this.resumable = resumable;
        showMainMenu();
    }

    /**
     * Builds a new list each time, with this MIDlet as its listener, and shows it. The list is
     * returned so the caller can still add items after it is on screen.
     */
    private List showMenu(String title, String[] items, boolean back) {
        List menu = new List(title, List.IMPLICIT, items, null);
        if (back)
            menu.addCommand(backCommand);
        menu.setCommandListener(this);
        display.setCurrent(menu);
        return menu;
    }

    /**
     * Every menu comes through here. Back returns to the main menu, and any other command acts on
     * the selected label. Labels are tested in the order below, so a new label must not fit an
     * earlier test, such as starting with Sound or ending in Deployment.
     */
    public final void commandAction(Command c, Displayable d) {
        // Only lists from showMenu have this listener, so the cast holds.
        List menu = (List) d;
        if (c == backCommand) {
            showMainMenu();
            return;
        }
        String item = menu.getString(menu.getSelectedIndex());

        if (item.equals("Continue")) {
            display.setCurrent(battleCanvas);
        } else if (item.equals("New Game")) {
            showMenu(item, new String[] {"Single Player", "Multiplayer"}, true);
        } else if (item.equals("Help")) {
            display.setCurrent(helpCanvas);
        } else if (item.startsWith("Sound")) {
            assets.toggleSound();
            showMainMenu();
        } else if (item.equals("Exit")) {
            destroyApp(true);
            notifyDestroyed();
        } else if (item.equals("Single Player")) {
            showMenu(item, new String[] {"Classic Game", "Salvo Game", "Scenario Game"}, true);
        } else if (item.equals("Multiplayer")) {
            showMenu(item, new String[] {"Start a Game", "Connect to a Game"}, true);
        } else if (item.equals("Classic Game") || item.equals("Salvo Game") || item.equals("Scenario Game")) {
            // Remembered for startSinglePlayer, which runs once a deployment item is picked.
            gameType = item;
            showMenu(item, new String[] {"Manual Deployment", "Auto Deployment"}, true);
        } else if (item.endsWith("Deployment")) {
            startSinglePlayer(item.startsWith("Auto"));
        } else if (item.equals("Start a Game") || item.equals("Connect to a Game")) {
            // The Bluetooth screen is shown before the stack starts, so a failed initBluetooth
            // lands on that screen as its error state.
            display.setCurrent(bluetoothCanvas);
            if (!bluetoothLink.initBluetooth()) {
                bluetoothCanvas.setState(BluetoothCanvas.STATE_ERROR);
            } else if (item.startsWith("Start")) {
                bluetoothCanvas.setState(BluetoothCanvas.STATE_HOST_WAIT);
                bluetoothLink.startServer();
            } else {
                bluetoothCanvas.setState(BluetoothCanvas.STATE_SEARCHING);
                bluetoothLink.startSearch();
            }
        }
    }

    //----------------------------------------------------- battle
    private void startSinglePlayer(boolean auto) {
        // Only the Scenario Game uses the mission resource and the briefing. Salvo differs from
        // Classic only by the mode set here, before the enemy grid is filled.
        boolean briefing = gameType.equals("Scenario Game");
        scenario = new Scenario(briefing ? MISSION_SCENARIO : CLASSIC_SCENARIO);
        if (gameType.equals("Salvo Game"))
            scenario.setGameMode(Scenario.MODE_ADVANCED);
        // The enemy fleet is placed before the canvas takes the board and starts. The player's
        // fleet is placed, and setBriefingMode called, only for auto deployment, after startGame.
        scenario.populateEnemyGrid();
        battleCanvas.setBoard(scenario);
        battleCanvas.startGame(false, briefing);
        if (auto) {
            scenario.populatePlayerGrid();
            battleCanvas.setBriefingMode(briefing);
        }
        display.setCurrent(battleCanvas);
    }

    /**
     * Used for multiplayer after a join event has built the board. Auto places this side's ships
     * at once and turns briefing mode off.
     */
    public final void startDeployment(boolean host, boolean auto) {
        battleCanvas.startMultiplayer(host);
        if (auto) {
            scenario.populatePlayerGrid();
            battleCanvas.setBriefingMode(false);
        }
        display.setCurrent(battleCanvas);
    }

    /**
     * Vibrates on a hit; the phone ignores it where vibration is off or missing.
     */
    public final void vibrateIfEnabled() {
        display.vibrate(200);
    }

    //----------------------------------------------------- bluetooth
    public final void onBluetoothData(byte[] bytes) {
        // The link's raw bytes go to the battle canvas unparsed.
        battleCanvas.onDataReceived(bytes);
    }

    /**
     * Puts the Bluetooth screen into its error state whatever screen is showing; it does not
     * change which screen is displayed.
     */
    public final void onBluetoothError(Exception e) {
        System.out.println("onBluetoothError: " + e.toString());
        bluetoothCanvas.setState(BluetoothCanvas.STATE_ERROR);
    }

    /**
     * Maps the standard DiscoveryListener codes and the numbers 101 to 107 onto screens. Any other
     * code is only logged.
     */
    public final void onBluetoothEvent(int code) {
        System.out.println("onBluetoothEvent(" + code + ")");
        if (code == DiscoveryListener.INQUIRY_COMPLETED) {
            // Inquiry is over, so the canvas offers the handsets found.
            bluetoothCanvas.setState(BluetoothCanvas.STATE_SELECT_GAME);
        } else if (code == 101) {
            bluetoothCanvas.setMessage("No Bluetooth handsets were found.\n\nMake sure that your opponent has started a game and that Bluetooth is on.");
            bluetoothCanvas.setState(BluetoothCanvas.STATE_MESSAGE);
        } else if (code == DiscoveryListener.SERVICE_SEARCH_COMPLETED) {
            // The service search finished, so the link connects.
            bluetoothLink.connect();
        } else if (code == DiscoveryListener.SERVICE_SEARCH_TERMINATED || code == DiscoveryListener.SERVICE_SEARCH_ERROR
                || code == DiscoveryListener.SERVICE_SEARCH_NO_RECORDS
                || code == DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE || code == 107) {
            bluetoothCanvas.setMessage("Unable to join the game.\n\nPlease check that your opponent has started a game, or pick another handset.");
            bluetoothCanvas.setState(BluetoothCanvas.STATE_MESSAGE);
            // Unlike the no-handset message above, a failed join also turns the canvas menu on.
            bluetoothCanvas.enableMenu();
        } else if (code == DiscoveryListener.INQUIRY_TERMINATED || code == DiscoveryListener.INQUIRY_ERROR) {
            bluetoothCanvas.setState(BluetoothCanvas.STATE_ERROR);
        } else if (code == 102 || code == 104) {
            // the opponent's fleet may arrive before this side deploys
            scenario = new Scenario(CLASSIC_SCENARIO);
            // The board is set, Continue withdrawn and reading started before the deployment
            // screen appears.
            battleCanvas.setBoard(scenario);
            resumable = false;
            bluetoothLink.waitForData();
            // 102 leads to the enemy-deployment state and 104 to the player-deployment state; the
            // tests fire 102 on the joining side and 104 on the host.
            bluetoothCanvas.setState(code == 102 ? BluetoothCanvas.STATE_DEPLOY_ENEMY
                    : BluetoothCanvas.STATE_DEPLOY_PLAYER);
        } else if (code == 103 || code == 105 || code == 106) {
            // These codes only act on a battle that is on screen; on other screens they are
            // ignored here.
            if (display.getCurrent() == battleCanvas)
                battleCanvas.showDisconnected();
        }
    }
}
